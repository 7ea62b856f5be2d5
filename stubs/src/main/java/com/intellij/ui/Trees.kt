// Stand-in for the IDE host (platform UI): checkbox tree, tree speed search and row drag-and-drop
package com.intellij.ui

import com.intellij.ui.treeStructure.Tree
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath

open class CheckedTreeNode(userObject: Any? = null) : DefaultMutableTreeNode(userObject) {
  open var isChecked: Boolean = true
}

open class CheckboxTree(renderer: CheckboxTreeCellRenderer, root: CheckedTreeNode) : Tree(DefaultTreeModel(root)) {
  init {
    setCellRenderer(renderer)
    isRootVisible = false
    installSpeedSearch()
    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        val path = getPathForLocation(e.x, e.y) ?: return
        if (e.x < (getPathBounds(path)?.x ?: 0) + renderer.checkbox.preferredSize.width) toggle(path.lastPathComponent)
      }
    })
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_SPACE) selectionPaths?.forEach { toggle(it.lastPathComponent) }?.also { e.consume() }
      }
    })
  }

  /**
   * Flips only this node and leaves its children and parents unchanged, unlike the platform
   * CheckboxTree, which by default also checks or unchecks a node's children.
   */
  private fun toggle(node: Any?) {
    if (node !is CheckedTreeNode) return
    node.isChecked = !node.isChecked
    onNodeStateChanged(node)
    repaint()
  }

  open fun installSpeedSearch() {
    TreeSpeedSearch.installOn(this, false) { it.lastPathComponent.toString() }
  }

  open fun onNodeStateChanged(node: CheckedTreeNode?) {}

  /**
   * opaque and usePartialStatusForParentNodes are ignored here, so a parent never shows a partial
   * state, unlike the platform renderer.
   */
  open class CheckboxTreeCellRenderer(opaque: Boolean = true, usePartialStatusForParentNodes: Boolean = true) : JPanel(BorderLayout()), TreeCellRenderer {
    val checkbox = JCheckBox()
    val textRenderer: ColoredTreeCellRenderer = object : ColoredTreeCellRenderer() {
      override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {}
    }

    init {
      isOpaque = false
      checkbox.isOpaque = false
      add(checkbox, BorderLayout.WEST)
      add(textRenderer, BorderLayout.CENTER)
    }

    override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
      textRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
      checkbox.isVisible = value is CheckedTreeNode
      checkbox.isSelected = (value as? CheckedTreeNode)?.isChecked == true
      if (value != null) customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
      return this
    }

    open fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {}
  }
}

/**
 * No search popup is shown and canExpand is ignored. Typed characters build a text that restarts
 * after a second without typing, and the first visible row whose converted text contains it,
 * ignoring case, is selected.
 */
class TreeSpeedSearch private constructor(private val tree: JTree, private val converter: (TreePath) -> String?) : KeyAdapter() {
  private var prefix = ""
  private var last = 0L

  override fun keyTyped(e: KeyEvent) {
    val c = e.keyChar
    val now = System.currentTimeMillis()
    val fresh = now - last > 1000
    if (c.isISOControl() || e.isControlDown || e.isAltDown || (fresh && c.isWhitespace())) return
    prefix = if (fresh) "$c" else prefix + c
    last = now
    for (row in 0 until tree.rowCount) {
      val path = tree.getPathForRow(row)
      if (converter(path)?.contains(prefix, ignoreCase = true) == true) {
        tree.selectionPath = path
        tree.scrollPathToVisible(path)
        e.consume()
        return
      }
    }
  }

  companion object {
    @JvmStatic fun installOn(tree: JTree, canExpand: Boolean, converter: (TreePath) -> String?): TreeSpeedSearch =
      TreeSpeedSearch(tree, converter).also { tree.addKeyListener(it) }
  }
}

open class TreeUIHelper {
  fun installTreeSpeedSearch(tree: JTree, converter: (TreePath) -> String?, canExpand: Boolean) {
    TreeSpeedSearch.installOn(tree, canExpand, converter)
  }

  companion object {
    private val instance = TreeUIHelper()
    @JvmStatic fun getInstance(): TreeUIHelper = instance
  }
}

object RowsDnDSupport {
  interface RefinedDropSupport {
    fun canDrop(oldIndex: Int, newIndex: Int, position: Position): Boolean
    fun isDropInto(component: JComponent?, oldIndex: Int, newIndex: Int): Boolean
    fun drop(oldIndex: Int, newIndex: Int, position: Position)

    enum class Position { ABOVE, INTO, BELOW }
  }

  @JvmStatic fun install(c: JTree, model: RefinedDropSupport) {
    val mouse = object : MouseAdapter() {
      var from = -1

      override fun mousePressed(e: MouseEvent) { from = c.getClosestRowForLocation(e.x, e.y) }

      override fun mouseDragged(e: MouseEvent) { if (from >= 0) c.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) }

      override fun mouseReleased(e: MouseEvent) {
        c.cursor = Cursor.getDefaultCursor()
        val to = c.getClosestRowForLocation(e.x, e.y)
        val bounds = c.getRowBounds(to)
        if (from >= 0 && to >= 0 && to != from && bounds != null) {
          val y = e.y - bounds.y
          val position = when {
            model.isDropInto(c, from, to) && y > bounds.height / 4 && y < bounds.height * 3 / 4 -> RefinedDropSupport.Position.INTO
            y < bounds.height / 2 -> RefinedDropSupport.Position.ABOVE
            else -> RefinedDropSupport.Position.BELOW
          }
          if (model.canDrop(from, to, position)) model.drop(from, to, position)
        }
        from = -1
      }
    }
    c.addMouseListener(mouse)
    c.addMouseMotionListener(mouse)
  }
}
