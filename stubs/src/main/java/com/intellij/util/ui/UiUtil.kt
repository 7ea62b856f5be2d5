// Stand-in for the IDE host (platform UI): empty-text hints, sizes/borders, icons, form builder, editable models
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.Border
import javax.swing.text.html.HTMLEditorKit

open class StatusText(private val owner: JComponent) {
  private val parts = mutableListOf<String>()

  var text: String
    get() = parts.joinToString("")
    set(value) {
      parts.clear()
      parts += value
      owner.repaint()
    }

  fun appendText(text: String): StatusText {
    parts += text
    owner.repaint()
    return this
  }

  fun paint(g: Graphics, area: Rectangle, centered: Boolean) {
    val s = text.takeIf { it.isNotEmpty() } ?: return
    g.color = Color.GRAY
    g.font = owner.font
    val fm = g.fontMetrics
    val x = if (centered) area.x + (area.width - fm.stringWidth(s)) / 2 else area.x
    val y = if (centered) area.y + 20 + fm.ascent else area.y + (area.height - fm.height) / 2 + fm.ascent
    g.drawString(s, x, y)
  }
}

interface ComponentWithEmptyText {
  val emptyText: StatusText
}

interface EditableModel {
  fun addRow()
  fun removeRow(idx: Int)
  fun exchangeRows(oldIndex: Int, newIndex: Int)
  fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean
}

interface ListItemEditor<T> {
  fun getItemClass(): Class<out T>
  fun clone(item: T, forInPlaceEditing: Boolean): T
  fun getName(item: T): String
}

class EmptyIcon private constructor(private val w: Int, private val h: Int) : Icon {
  override fun getIconWidth() = w
  override fun getIconHeight() = h
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

  companion object {
    @JvmStatic fun create(width: Int, height: Int): Icon = EmptyIcon(width, height)
  }
}

open class JBDimension(width: Int, height: Int) : Dimension(JBUI.scale(width), JBUI.scale(height))

object JBUI {
  /**
   * Returns the value unchanged, while the platform's JBUI.scale multiplies it by the current UI
   * scale factor, so sizes built here ignore HiDPI scaling.
   */
  @JvmStatic fun scale(i: Int): Int = i
  @JvmStatic fun emptyInsets(): Insets = Insets(0, 0, 0, 0)
  @JvmStatic fun size(width: Int, height: Int): Dimension = JBDimension(width, height)

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
    // Uses the widths as given, while the platform's JBUI.Borders scale them by the UI scale
    // factor.
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }
}

object HTMLEditorKitBuilder {
  @JvmStatic fun simple(): HTMLEditorKit = HTMLEditorKit()
}

class FormBuilder private constructor() {
  private val rows = mutableListOf<Pair<JComponent, JComponent>>()

  fun addLabeledComponent(label: String, component: JComponent): FormBuilder {
    rows += JLabel(label).also { it.labelFor = component } to component
    return this
  }

  val panel: JPanel
    get() = JPanel(GridBagLayout()).also { p ->
      rows.forEachIndexed { i, (label, component) ->
        val c = GridBagConstraints().apply { gridy = i; insets = Insets(2, 0, 2, 6); anchor = GridBagConstraints.WEST }
        p.add(label, c.apply { gridx = 0 })
        p.add(component, c.apply { gridx = 1; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
      }
      p.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridy = rows.size; weighty = 1.0; fill = GridBagConstraints.BOTH })
    }

  companion object {
    @JvmStatic fun createFormBuilder(): FormBuilder = FormBuilder()
  }
}
