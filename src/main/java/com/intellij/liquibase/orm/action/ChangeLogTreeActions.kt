/*
 * Both actions take the ChangeLogTree from the event's context component and act only on selected
 * nodes whose user object has the needed model type. They move nodes through the tree's model, so
 * the view is notified. A missing target is created on the spot: a changelog through
 * createChangeLogNode, or a change set with a time-based id and the project's author. Each node is
 * detached before it is reinserted, and the target is then expanded.
 */
package com.intellij.liquibase.orm.action

import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.liquibase.orm.gui.ChangeLogCreationDialog
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.ChangeLogTree
import com.intellij.liquibase.orm.gui.ChangeModel
import com.intellij.liquibase.orm.gui.ChangeSetModel
import com.intellij.liquibase.orm.gui.DefaultChangeLogTreeBuilder
import com.intellij.liquibase.orm.gui.RollbackModel
import com.intellij.liquibase.orm.gui.SelectChangeLogDialog
import com.intellij.liquibase.orm.gui.SelectChangeSetDialog
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/*
 * Actions of the changelog preview's toolbar and popup: move the selected change sets to another
 * (or a new) changelog, or the selected changes to another (or a new) change set.
 */

private fun AnActionEvent.previewTree(): ChangeLogTree? = getData(PlatformDataKeys.CONTEXT_COMPONENT) as? ChangeLogTree

/**
 * Keeps selected nodes whose user object is an instance of the type, subclasses included.
 */
private fun ChangeLogTree.selected(type: Class<*>) = getSelectedNodes().filter { type.isInstance(it.userObject) }

class MoveToChangeLogAction : AnAction() {
  override fun update(e: AnActionEvent) {
    // Enabled only over a preview tree with at least one change set selected. A null tree or an
    // empty selection disables it.
    e.presentation.isEnabled = e.previewTree()?.selected(ChangeSetModel::class.java)?.isNotEmpty() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val tree = e.previewTree() ?: return
    // ifEmpty returns from actionPerformed when no node matches.
    val changeSetNodes = tree.selected(ChangeSetModel::class.java).ifEmpty { return }
    val dialog = SelectChangeLogDialog(tree.project, tree)
    if (!dialog.showAndGet()) return
    // The target is the changelog picked in the dialog, else a new one. Cancelling the creation
    // dialog ends the action without moving anything.
    val changeLogNode = dialog.getChangeLogNode() ?: createChangeLogNode(tree) ?: return
    changeSetNodes.forEach {
      tree.myTreeModel.removeNodeFromParent(it)
      // Each node is appended at the end of the target, so the selection order is kept.
      tree.myTreeModel.insertNodeInto(it, changeLogNode, changeLogNode.childCount)
    }
    tree.expandPath(TreePath(changeLogNode.path))
  }
}

class MoveToChangeSetAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.previewTree()?.selected(ChangeModel::class.java)?.isNotEmpty() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val tree = e.previewTree() ?: return
    val changeNodes = tree.selected(ChangeModel::class.java).ifEmpty { return }
    val dialog = SelectChangeSetDialog(tree.project, tree)
    if (!dialog.showAndGet()) return
    val changeSetNode = dialog.getChangeSetNode() ?: run {
      val changeLogNode = dialog.getChangeLogNode() ?: createChangeLogNode(tree) ?: return
      val author = LiquibaseManager.getInstance(tree.project).getChangeSetAuthor()
      // The id is the current epoch milliseconds followed by "-1".
      DefaultMutableTreeNode(ChangeSetModel("${System.currentTimeMillis()}-1", author)).also {
        tree.myTreeModel.insertNodeInto(it, changeLogNode, changeLogNode.childCount)
      }
    }
    for (changeNode in changeNodes) {
      val oldParent = changeNode.parent as? DefaultMutableTreeNode
      tree.myTreeModel.removeNodeFromParent(changeNode)
      // Before the rollback, which stays last.
      val index = (0 until changeSetNode.childCount).count { (changeSetNode.getChildAt(it) as DefaultMutableTreeNode).userObject !is RollbackModel }
      tree.myTreeModel.insertNodeInto(changeNode, changeSetNode, index)
      // A change set left with no children is removed from the tree. A change set that still holds
      // a rollback is kept.
      if (oldParent != null && oldParent.userObject is ChangeSetModel && oldParent.childCount == 0) tree.myTreeModel.removeNodeFromParent(oldParent)
    }
    tree.expandPath(TreePath(changeSetNode.path))
  }
}

/** A new changelog node (before "Ignored") from the new changelog dialog; null when it is cancelled. */
private fun createChangeLogNode(tree: ChangeLogTree): DefaultMutableTreeNode? {
  // The first changelog under the root supplies the defaults: directory, module, connection,
  // database type and include settings.
  val template = tree.rootNode.children().asSequence().mapNotNull { (it as DefaultMutableTreeNode).userObject as? ChangeLogModel }.firstOrNull()
  val dialog = ChangeLogCreationDialog(tree.project, template?.directory ?: "")
  if (!dialog.showAndGet()) return null
  val fileType = dialog.getFileType()
  // The file name gets the first extension of the chosen file type.
  val model = ChangeLogModel(DefaultChangeLogTreeBuilder.withExtension(dialog.fileName, fileType.fileExtensions.first())).apply {
    directory = dialog.directoryPath
    this.fileType = fileType
    module = template?.module
    dbConnection = template?.dbConnection
    dbType = template?.dbType
    includeChangeLogPath = template?.includeChangeLogPath
    includeContext = template?.includeContext
  }
  val node = DefaultMutableTreeNode(model)
  // getIndex gives -1 when the ignored node is not a child of the root. In that case the new node
  // goes last.
  val index = tree.rootNode.getIndex(tree.ignoredNode).takeIf { it >= 0 } ?: tree.rootNode.childCount
  tree.myTreeModel.insertNodeInto(node, tree.rootNode, index)
  return node
}
