// Stand-in for the IDE host (platform UI): the Kotlin UI DSL (panel { row { cell(..) } }) laid out with GridBagLayout
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

sealed class AlignX {
  object LEFT : AlignX()
  object RIGHT : AlignX()
  object FILL : AlignX()
}

enum class RightGap { SMALL }

object DslComponentProperty {
  /**
   * Only a key here: this layout never reads visual paddings from components, unlike the platform
   * DSL, which uses them to align cells.
   */
  @JvmField val VISUAL_PADDINGS: Any = "dsl.visualPaddings"
}

class Cell<T : JComponent> internal constructor(val component: T) {
  internal var alignX: AlignX = AlignX.LEFT
  internal var rightGap: RightGap? = null
  internal var resizable = false
  internal var commentText: String? = null

  fun align(align: AlignX): Cell<T> = apply { alignX = align }
  fun gap(gap: RightGap): Cell<T> = apply { rightGap = gap }
  fun resizableColumn(): Cell<T> = apply { resizable = true }
  fun comment(comment: String): Cell<T> = apply { commentText = comment }
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
}

class Row internal constructor(internal val label: String?) {
  internal val cells = mutableListOf<Cell<*>>()

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { cells += it }

  fun cell(): Cell<JComponent> = cell(JPanel().apply { isOpaque = false })

  fun panel(init: Panel.() -> Unit): Panel = Panel().apply(init).also { cell(it.build(false)) }
}

class Panel internal constructor() {
  private val rows = mutableListOf<Row>()

  fun row(label: String? = null, init: Row.() -> Unit): Row = Row(label).apply(init).also { rows += it }

  fun group(title: String, init: Panel.() -> Unit): Row {
    val content = Panel().apply(init).build(false)
    content.border = BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), title)
    return row { cell(content).align(AlignX.FILL) }
  }

  /**
   * Lays rows out with GridBagLayout instead of the platform's own grid layout. A row gets an
   * optional label column, then one column per cell with the last taking the rest, and comments go
   * on an extra row below.
   */
  internal fun build(fillBelow: Boolean): DialogPanel {
    val panel = DialogPanel(GridBagLayout())
    var y = 0
    var stretched = false
    for (row in rows) {
      var x = 0
      if (row.label != null) {
        val label = JLabel(row.label).apply { labelFor = row.cells.firstOrNull()?.component }
        panel.add(label, GridBagConstraints().apply { gridx = x++; gridy = y; anchor = GridBagConstraints.WEST; insets = Insets(4, 0, 4, 8) })
      }
      var comments = false
      row.cells.forEachIndexed { i, cell ->
        val last = i == row.cells.lastIndex
        val c = GridBagConstraints().apply {
          gridx = x++; gridy = y
          gridwidth = if (last) GridBagConstraints.REMAINDER else 1
          anchor = if (cell.alignX == AlignX.RIGHT) GridBagConstraints.EAST else GridBagConstraints.WEST
          fill = if (cell.alignX == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
          weightx = if (cell.alignX == AlignX.FILL || cell.resizable) 1.0 else 0.0
          insets = Insets(4, 0, 4, if (last) 0 else if (cell.rightGap == RightGap.SMALL) 6 else 12)
        }
        stretched = stretched || c.weightx > 0
        panel.add(cell.component, c)
        cell.commentText?.let { text ->
          comments = true
          val comment = JLabel(text).apply { foreground = Color.GRAY; font = font.deriveFont(font.size2D - 1) }
          panel.add(comment, GridBagConstraints().apply { gridx = c.gridx; gridy = y + 1; gridwidth = c.gridwidth; anchor = GridBagConstraints.WEST })
        }
      }
      y += if (comments) 2 else 1
    }
    if (!stretched) panel.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridx = 99; gridy = 0; weightx = 1.0 })
    if (fillBelow) panel.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridx = 0; gridy = y; weighty = 1.0 })
    return panel
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel = Panel().apply(init).build(true)
