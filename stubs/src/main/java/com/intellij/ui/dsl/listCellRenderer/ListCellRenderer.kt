// Stand-in for the IDE host (platform UI): list cell renderer DSL (text fragments, optional separator above the row)
package com.intellij.ui.dsl.listCellRenderer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.ListCellRenderer

class LcrTextInit internal constructor() {
  var foreground: Color? = null
  /**
   * A fixed Color.GRAY here, where the platform gives a theme colour.
   */
  val greyForeground: Color = Color.GRAY
}

class LcrSeparatorInit internal constructor() {
  var text: String = ""
}

class LcrRow<T> internal constructor(val value: T) {
  internal val texts = mutableListOf<Pair<String, Color?>>()
  internal var separator: String? = null

  fun text(text: String, init: LcrTextInit.() -> Unit = {}) {
    texts += text to LcrTextInit().apply(init).foreground
  }

  fun separator(init: LcrSeparatorInit.() -> Unit) {
    separator = LcrSeparatorInit().apply(init).text
  }
}

fun <T> listCellRenderer(nullText: String = "", init: LcrRow<T>.() -> Unit): ListCellRenderer<T> =
  ListCellRenderer { list: JList<out T>, value: T?, index: Int, selected: Boolean, _: Boolean ->
    val row = JPanel(FlowLayout(FlowLayout.LEFT, 4, 1)).apply { background = if (selected) list.selectionBackground else list.background }
    val spec = value?.let { LcrRow<T>(it).apply(init) }
    (spec?.texts ?: listOf(nullText to null)).forEach { (text, color) ->
      row.add(JLabel(text).apply { foreground = color ?: if (selected) list.selectionForeground else list.foreground; font = list.font })
    }
    val separator = spec?.separator
    if (separator == null || index < 0) row
    else JPanel(BorderLayout()).apply {
      background = list.background
      add(JPanel(BorderLayout(4, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 4, 0, 4)
        add(JLabel(separator).apply { foreground = Color.GRAY }, BorderLayout.WEST)
        add(JSeparator(), BorderLayout.CENTER)
      }, BorderLayout.NORTH)
      add(row, BorderLayout.CENTER)
    }
  }
