/*
 * Shows Liquibase change logs as a Swing tree of change log, change set and change nodes, with a
 * separate ignored node, and lets the user reorder them by drag and drop. createDecoratorPanel
 * wraps the tree in a toolbar panel and then runs initTree. initTree lets the builder fill
 * rootNode and ignoredNode, builds the antagonist-changes cache and reloads the model. MyTreeModel
 * keeps that cache current as nodes move. It also moves a change's rollback and preconditions
 * nodes together with the change. isNodeContainsIntentions reads the cache when deciding whether a
 * change offers intentions.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.action.group.OtherActionsGroup
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.PopupHandler
import com.intellij.ui.RowsDnDSupport
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeUtil

import java.util.Collections

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.TransferHandler
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.MutableTreeNode
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * The model is replaced by MyTreeModel in init. Selection is discontiguous, so several nodes can
 * be dragged together or selected by danger level.
 */
open class ChangeLogTree(
  val project: Project,
  val changeLogs: Map<DataStore, XmlTag>,
  val previewDialogSettings: PreviewDialogSettings,
  val actionGroup: String,
  val builder: ChangeLogTreeBuilder,
  val parentDisposable: Disposable
) : Tree() {

  companion object {
    /**
     * ignoredNode carries this string as its user object, and the drop and insert rules recognise
     * the ignored bucket by comparing user objects with it.
     */
    const val IGNORED_NAME: String = "Ignored"
    const val CHANGE_LOG_TREE_POPUP_ACTION_PLACE: String = "changeLogTreePopup"
  }

  var persistenceUnitName: String? = null
  val rootNode: DefaultMutableTreeNode = DefaultMutableTreeNode("Root")
  val ignoredNode: DefaultMutableTreeNode = DefaultMutableTreeNode(IGNORED_NAME)
  val myTreeModel: MyTreeModel = MyTreeModel(this)
  /**
   * Filled from every ChangeModel node found under rootNode; nodes leave it when moved into the
   * ignored node or merged out of a dropped change set.
   */
  val antagonistChangesCache: AntagonistChangesCache = AntagonistChangesCache()
  private val actionManager = ActionManager.getInstance()

  init {
    // Edits must go through MyTreeModel, whose insert and remove overrides keep the cache and the
    // rollback or preconditions nodes in step.
    model = myTreeModel
    selectionModel.selectionMode = TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
  }

  /**
   * Returns null both for a null node and for any node type other than DefaultMutableTreeNode.
   */
  fun getUserObject(node: TreeNode?): Any? = (node as? DefaultMutableTreeNode)?.userObject

  /**
   * The toolbar holds the configured action group and OtherActionsGroup, has no remove button and
   * a 200 by 200 minimum size; the tree is filled only after the panel is created.
   */
  suspend fun createDecoratorPanel(): JPanel {
    val showOtherActionsCaption = LiquibaseResourceBundle.message("show.other.actions")
    val decorator = ToolbarDecorator.createDecorator(this)
      .setToolbarPosition(ActionToolbarPosition.TOP)
      .setPanelBorder(JBUI.Borders.empty())
      .addExtraAction(actionManager.getAction(actionGroup))
      .addExtraAction(OtherActionsGroup(this, showOtherActionsCaption))
      .disableRemoveAction()
      .setMinimumSize(
        JBDimension(
          200,
          200
        )
      )

    if (previewDialogSettings.withDnD) {
      decorator.setForcedDnD()
    }

    val decoratorPanel = decorator.createPanel()
    initTree()
    return decoratorPanel
  }

  /**
   * Direct children only, skipping any that are not DefaultMutableTreeNode; a leaf gives an empty
   * list.
   */
  fun getChildren(node: DefaultMutableTreeNode): List<DefaultMutableTreeNode> {
    val children = arrayListOf<DefaultMutableTreeNode>()
    (0 until node.childCount).forEach { i ->
      val childAt = node.getChildAt(i)
      (childAt as? DefaultMutableTreeNode)?.let { children.add(it) }
    }
    return children
  }

  suspend fun initTree() {
    isRootVisible = false
    showsRootHandles = true
    // Installs an empty anonymous TransferHandler in place of the tree's default handler.
    transferHandler = object : TransferHandler() {}
    TreeUtil.installActions(this)
    // The popup group id is the toolbar group id with "_popup" appended.
    PopupHandler.installPopupMenu(this, actionGroup + "_popup", CHANGE_LOG_TREE_POPUP_ACTION_PLACE)

    TreeSpeedSearch.installOn(this, false) { getSpeedSearchText(it) }

    // Order matters: the cache can only be collected after the builder has added the change nodes,
    // and reload makes the view show the new structure.
    builder.init(changeLogs, myTreeModel, rootNode, ignoredNode)
    readAction { collectAntagonistChangesCache() }
    (model as DefaultTreeModel).reload()
  }

  /**
   * Clearing first means a repeated call rebuilds the cache rather than adding duplicates; compact
   * runs once, after all nodes have been added.
   */
  private fun collectAntagonistChangesCache() {
    antagonistChangesCache.clear()
    val changeNodes = rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true)
    changeNodes.forEach { changeNode -> antagonistChangesCache.add(changeNode) }
    antagonistChangesCache.compact()
  }

  /**
   * Uses only the lead selection path and gives null when nothing is selected.
   */
  fun getSelectedNode(): DefaultMutableTreeNode? {
    return selectionPath?.lastPathComponent as? DefaultMutableTreeNode
  }

  fun getSelectedNodes(): Collection<DefaultMutableTreeNode> {
    val paths = selectionPaths ?: return emptyList()
    return paths.map { it.lastPathComponent }.filterIsInstance<DefaultMutableTreeNode>()
  }

  /**
   * Adds to the current selection instead of replacing it. For example, a change set holding one
   * CAUTION change and one DANGER change counts as DANGER, so it is selected for DANGER but not
   * for CAUTION.
   */
  open fun selectChangesByDangerLevel(dangerLevel: LiquibaseChange.DangerLevel) {
    val changeSetNodes = rootNode.getChildrenNodeByUserObjectType(ChangeSetModel::class.java, true)
    changeSetNodes.forEach { changeSetNode ->
      if (getDangerLevel(changeSetNode) == dangerLevel) {
        addSelectionPath(TreePath(changeSetNode.path))
      }
    }
  }

  /**
   * A change node reports its own level. Any other node reports the highest level among its
   * collected change nodes, ranked DANGER, then CAUTION, then SAFE, or null if none has one of
   * these.
   */
  private fun getDangerLevel(node: DefaultMutableTreeNode): LiquibaseChange.DangerLevel? {
    val nodeUserObject = node.userObject
    if (nodeUserObject is ChangeModel) {
      return nodeUserObject.dangerLevel
    }

    val changeNodes = node.getChildrenNodeByUserObjectType(ChangeModel::class.java, true)
    if (hasDangerLevel(changeNodes, LiquibaseChange.DangerLevel.DANGER)) return LiquibaseChange.DangerLevel.DANGER
    if (hasDangerLevel(changeNodes, LiquibaseChange.DangerLevel.CAUTION)) return LiquibaseChange.DangerLevel.CAUTION
    if (hasDangerLevel(changeNodes, LiquibaseChange.DangerLevel.SAFE)) return LiquibaseChange.DangerLevel.SAFE
    return null
  }

  private fun hasDangerLevel(
    nodes: Collection<DefaultMutableTreeNode>,
    dangerLevel: LiquibaseChange.DangerLevel
  ): Boolean =
    nodes.mapNotNull { it.userObject }
      .filterIsInstance<ChangeModel>()
      .any { it.dangerLevel == dangerLevel }

  /**
   * The node is captured now, but the model is notified later through invokeLater, so the repaint
   * covers the node that was selected at call time.
   */
  fun updateSelectedNode() {
    val selectedNode = getSelectedNode() ?: return
    ApplicationManager.getApplication().invokeLater {
      myTreeModel.nodeChanged(selectedNode)
    }
  }

  fun isNodeContainsIntentions(node: DefaultMutableTreeNode, tagName: String): Boolean {
    // This tag counts as having intentions for every node, without consulting the cache.
    if ("addNotNullConstraint" == tagName) return true

    val userObject = node.userObject
    val changeModel = userObject as? ChangeModel
    // Table and sequence tags check whether the node itself is in the cache. Column tags look up
    // nodes by table and column name, with true for addColumn and false for dropColumn. A node
    // without a ChangeModel is looked up with an empty table name and a null column.
    return when (tagName) {
      "dropTable" -> antagonistChangesCache.tables.dropChanges.contains(node)
      "createTable" -> antagonistChangesCache.tables.createChanges.contains(node)
      "addColumn" -> {
        val tableName = changeModel?.tableName ?: ""
        antagonistChangesCache.getPopupChangeNodes(tableName, changeModel?.columnName, true).isNotEmpty()
      }
      "dropColumn" -> {
        val tableName = changeModel?.tableName ?: ""
        antagonistChangesCache.getPopupChangeNodes(tableName, changeModel?.columnName, false).isNotEmpty()
      }
      "createSequence" -> antagonistChangesCache.sequences.createChanges.contains(node)
      "dropSequence" -> antagonistChangesCache.sequences.dropChanges.contains(node)
      else -> false
    }
  }

  /**
   * Null when the row is outside the currently visible rows.
   */
  fun getNodeAt(row: Int) = getPathForRow(row)?.lastPathComponent as? DefaultMutableTreeNode

  /**
   * A change may go into a change set or the ignored node, and a change set into a change log or
   * the ignored node; nothing else can be dropped into a node.
   */
  protected open fun isDragInto(draggedUserObject: Any?, targetUserObject: Any?) =
    draggedUserObject is ChangeModel && (targetUserObject is ChangeSetModel || targetUserObject == IGNORED_NAME) ||
            draggedUserObject is ChangeSetModel && (targetUserObject is ChangeLogModel || targetUserObject == IGNORED_NAME)

  /**
   * Only change nodes are removed, and from every part of the cache: tables, sequences and each
   * per-column entry.
   */
  fun removeNodeFromCache(selectedNode: DefaultMutableTreeNode) {
    val changeModel = selectedNode.userObject
    if (changeModel !is ChangeModel) return
    antagonistChangesCache.tables.removeNode(selectedNode)
    antagonistChangesCache.sequences.removeNode(selectedNode)
    antagonistChangesCache.columns.values.forEach { it.removeNode(selectedNode) }
  }

  /**
   * Every path is cast to DefaultMutableTreeNode; user objects of other types fall back to
   * toString.
   */
  private fun getSpeedSearchText(path: TreePath): String =
    when (val userObject = (path.lastPathComponent as DefaultMutableTreeNode).userObject) {
      is ChangeLogModel -> userObject.fileName
      is ChangeSetModel -> userObject.id
      is ChangeModel -> userObject.presentableName
      is String -> userObject
      else -> userObject.toString()
    }

  /**
   * The EditableModel row operations do nothing and row exchange is refused, so nodes are
   * rearranged only through the drop methods below.
   */
  open inner class MyTreeModel(val tree: ChangeLogTree) : DefaultTreeModel(tree.rootNode), EditableModel, RowsDnDSupport.RefinedDropSupport {
    override fun addRow() {
      // empty
    }

    override fun removeRow(idx: Int) {
      // empty
    }

    override fun exchangeRows(oldIndex: Int, newIndex: Int) {
      // empty
    }

    override fun canExchangeRows(oldIndex: Int, newIndex: Int) = false

    override fun removeNodeFromParent(node: MutableTreeNode?) {
      // The parent is read before the super call because removal detaches the node from it.
      val parent = node?.parent as? MutableTreeNode
      super.removeNodeFromParent(node)

      val parentUserObject = getUserObject(parent)
      val childUserObject = getUserObject(node)
      // The branch needs a ChangeSetModel parent, so parent is non-null when it is dereferenced
      // below.
      if (childUserObject is ChangeModel && parentUserObject is ChangeSetModel) {
        // if we remove child (change) from parent (change set)
        // we have to remove tree nodes related rollback and preconditions if exist
        val rollbackModel = childUserObject.rollbackModel
        val preconditionsModel = childUserObject.preconditionsModel

        val enumeration = parent!!.children()
        // The children are copied into a list first so that removing nodes does not disturb the
        // iteration.
        val list = Collections.list(enumeration)
        for (childNode in list) {
          if (childNode is DefaultMutableTreeNode) {
            val childObject = getUserObject(childNode)
            if (childObject != null &&
              (childObject == rollbackModel || childObject == preconditionsModel)
            ) {
              super.removeNodeFromParent(childNode)
            }

          }
        }
      }
    }

    override fun insertNodeInto(newChild: MutableTreeNode, parent: MutableTreeNode, index: Int) {
      val parentUserObject = getUserObject(parent)
      val childUserObject = getUserObject(newChild)
      // A change set dropped onto a change set or the ignored node is not inserted itself. Its
      // children are spliced in from index onward, each removed from the cache. For example, with
      // index 2 and children A, rollback, B, A goes to 2 and B to 3.
      if ((parentUserObject is ChangeSetModel || parentUserObject == IGNORED_NAME) &&
        childUserObject is ChangeSetModel ) {
        // if we insert child (change set) into parent (change set)
        // we have to insert its child (changes) into parent (change set) container
        var offsetIdx = index
        val nodes = (0 until newChild.childCount)
          .map { newChild.getChildAt(it)}
          .filterIsInstance<DefaultMutableTreeNode>()
        for (node in nodes) {
          // we have to remove it from antagonistChangesCache
          tree.removeNodeFromCache(node)
          val userObject = tree.getUserObject(node)
          val model = userObject as? ChangeModel
          val subTagName = model?.tagName

          // rollback and preconditions changes are not moved
          if (subTagName != "rollback" && subTagName != "preConditions") {
            super.insertNodeInto(node, parent, offsetIdx++)
          }
        }
        return
      }

      // Mirrors removeNodeFromParent: new nodes wrapping the change's preconditions and rollback
      // models are added, preconditions at position 0 and rollback at the end.
      if (getUserObject(newChild) is ChangeModel && getUserObject(parent) is ChangeSetModel) {
        // if we insert child (change) into parent (change set)
        // we have to insert tree nodes related rollback and preconditions if exist
        // into parent (change set)
        val offsetIdx = if (index > parent.childCount) parent.childCount else index
        super.insertNodeInto(newChild, parent, offsetIdx)

        val childObject = childUserObject as ChangeModel
        val preconditionsModel = childObject.preconditionsModel
        if (preconditionsModel != null) {
          super.insertNodeInto(DefaultMutableTreeNode(preconditionsModel), parent, 0)
        }

        val rollbackModel = childObject.rollbackModel
        if (rollbackModel != null) {
          super.insertNodeInto(DefaultMutableTreeNode(rollbackModel), parent, parent.childCount)
        }
      } else {
        // A node moved into the ignored bucket leaves the cache. The index is clamped, so index 7
        // in a parent with 3 children becomes 3.
        if (newChild is DefaultMutableTreeNode && getUserObject(parent) == IGNORED_NAME) {
          tree.removeNodeFromCache(newChild)
        }
        val parentCount = parent.childCount
        val idx = if (index > parentCount) parentCount else index
        super.insertNodeInto(newChild, parent, idx)
      }
    }

    override fun canDrop(oldIndex: Int, newIndex: Int, position: RowsDnDSupport.RefinedDropSupport.Position): Boolean {
      // Out-of-range rows are rejected first, which keeps the non-null assertion on getNodeAt
      // below from failing.
      if (rowCount <= oldIndex || rowCount <= newIndex || oldIndex < 0 || newIndex < 0) {
        return false
      }
      val draggedPaths = selectionPaths ?: return false
      val targetNode = getNodeAt(newIndex)!!

      // Every selected node must pass, and a node can never be dropped onto itself.
      for (draggedPath in draggedPaths) {
        val draggedNode = draggedPath.lastPathComponent as DefaultMutableTreeNode
        if (draggedNode === targetNode || !canDrop(draggedNode, targetNode, position)) {
          return false
        }
      }

      return true
    }

    /**
     * The first matching rule wins. The ignored node is never movable, only change logs go at root
     * level, and a change never lands beside a change log or change set. A change log is never
     * placed beside a nested node.
     */
    private fun canDrop(draggedNode: DefaultMutableTreeNode, targetNode: DefaultMutableTreeNode, position: RowsDnDSupport.RefinedDropSupport.Position): Boolean {
      val draggedUserObject = draggedNode.userObject
      val targetUserObject = targetNode.userObject
      if (draggedUserObject == IGNORED_NAME) return false

      return when {
        targetNode === rootNode -> draggedUserObject is ChangeLogModel
        position == RowsDnDSupport.RefinedDropSupport.Position.INTO -> isDragInto(draggedUserObject, targetUserObject)
        (targetNode.parent as DefaultMutableTreeNode) === rootNode -> draggedUserObject is ChangeLogModel
        draggedUserObject is ChangeModel && (targetUserObject is ChangeLogModel || targetUserObject is ChangeSetModel) -> false
        draggedUserObject is ChangeLogModel && (targetNode.parent as DefaultMutableTreeNode) !== rootNode -> false
        else -> true
      }
    }

    /**
     * Decides only from the rows at oldIndex and newIndex, not from the whole selection.
     */
    override fun isDropInto(component: JComponent?, oldIndex: Int, newIndex: Int): Boolean {
      val draggedNode = getNodeAt(oldIndex) ?: return false
      val targetNode = getNodeAt(newIndex) ?: return false

      val draggedUserObject = draggedNode.userObject
      val targetUserObject = targetNode.userObject
      return isDragInto(draggedUserObject, targetUserObject)
    }

    override fun drop(oldIndex: Int, newIndex: Int, position: RowsDnDSupport.RefinedDropSupport.Position) {
      // Each selected node is handled in turn; its expanded state is recorded, it is removed, then
      // reinserted, so the last moved node ends up selected.
      val draggedPaths = selectionPaths ?: return
      val targetNode = getNodeAt(newIndex)!!
      val targetParentNode = targetNode.parent as DefaultMutableTreeNode

      for (draggedPath in draggedPaths) {
        val draggedNode = draggedPath.lastPathComponent as DefaultMutableTreeNode
        val wasExpanded = isExpanded(TreePath(draggedPath.path))
        if (position == RowsDnDSupport.RefinedDropSupport.Position.INTO) {
          // move into
          removeNodeFromParent(draggedNode)
          // Counting non-rollback children puts the node before a trailing rollback node. For
          // example, children preconditions, A, B, rollback give index 3.
          val insertIndex = Collections.list(targetNode.children()).count { (it as? DefaultMutableTreeNode)?.userObject !is RollbackModel }
          insertNodeInto(draggedNode, targetNode, insertIndex)
        } else {
          // insert above / below
          removeNodeFromParent(draggedNode)
          // The target's index is read after the dragged node is removed, so a sibling taken from
          // above the target does not shift the position; BELOW adds one.
          var index = targetParentNode.getIndex(targetNode)
          if (position == RowsDnDSupport.RefinedDropSupport.Position.BELOW) index++
          insertNodeInto(draggedNode, targetParentNode, index)
        }
        val treePath = TreePath(draggedNode.path)
        selectionPath = treePath
        if (wasExpanded) expandPath(treePath)
      }
    }
  }
}
