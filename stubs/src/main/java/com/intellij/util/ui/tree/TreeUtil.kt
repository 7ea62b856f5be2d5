// Stand-in for the IDE host (platform UI): tree helpers
package com.intellij.util.ui.tree

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

object TreeUtil {
  @JvmStatic fun selectNode(tree: JTree, node: TreeNode) {
    val path = TreePath((tree.model as? DefaultTreeModel)?.getPathToRoot(node) ?: generateSequence(node) { it.parent }.toList().reversed().toTypedArray())
    tree.selectionPath = path
    tree.scrollPathToVisible(path)
  }

  @JvmStatic fun installActions(tree: JTree) {
    tree.registerKeyboardAction({ var i = 0; while (i < tree.rowCount) tree.expandRow(i++) },
      KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED)
    tree.registerKeyboardAction({ for (i in tree.rowCount - 1 downTo 0) tree.collapseRow(i) },
      KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED)
  }
}
