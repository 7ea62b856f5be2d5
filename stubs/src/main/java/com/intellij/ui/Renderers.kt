// Stand-in for the IDE host (platform UI): text attributes and coloured list/tree cell renderers
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.tree.TreeCellRenderer

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_BOLD = 1
    const val STYLE_ITALIC = 2
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}

/**
 * Unlike the platform component, which paints its fragments itself, this is a JLabel. append turns
 * all fragments into plain label text while every one is plain and uncoloured, and otherwise into
 * escaped HTML with bold, italic and font tags.
 */
open class SimpleColoredComponent : JLabel() {
  private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

  init {
    border = BorderFactory.createEmptyBorder(1, 2, 1, 2)
  }

  fun append(text: String) = append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES)

  fun append(text: String, attributes: SimpleTextAttributes) {
    fragments += text to attributes
    this.text = if (fragments.all { it.second.style == SimpleTextAttributes.STYLE_PLAIN && it.second.fgColor == null }) plainText()
    else fragments.joinToString("", "<html><nobr>", "</nobr></html>") { (t, a) ->
      var s = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      if (a.style and SimpleTextAttributes.STYLE_BOLD != 0) s = "<b>$s</b>"
      if (a.style and SimpleTextAttributes.STYLE_ITALIC != 0) s = "<i>$s</i>"
      a.fgColor?.let { s = "<font color='#%06x'>%s</font>".format(it.rgb and 0xffffff, s) }
      s
    }
  }

  fun plainText(): String = fragments.joinToString("") { it.first }

  open fun clear() {
    fragments.clear()
    text = ""
    icon = null
  }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    clear()
    isOpaque = true
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    font = list.font
    customizeCellRenderer(list, value, index, selected, hasFocus)
    return this
  }

  protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)
}

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    clear()
    isOpaque = selected
    background = UIManager.getColor("Tree.selectionBackground")
    foreground = if (selected) UIManager.getColor("Tree.selectionForeground") else tree.foreground
    font = tree.font
    customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    return this
  }

  abstract fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean)
}
