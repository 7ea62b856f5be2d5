/*
 * Shows a dialog with a flat checkbox tree of the given entities, sorted by name, and returns the
 * entities the user checked. The `parents` map links an entity's qualified class name to its
 * parent's name. Preselection and checking a node also check the whole parent chain, and
 * unchecking a node unchecks every entity that names it as parent, recursively. Validation refuses
 * an empty selection, and cancelling returns the original `selectedEntities` unchanged.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.icons.AllIcons
import com.intellij.ide.TypePresentationService
import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.jpa.jpb.model.ui.util.getSelectedNodes
import com.intellij.jpa.jpb.model.ui.util.selectAllChildNodes
import com.intellij.jpa.jpb.model.ui.util.unselectAllChildNodes
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeUIHelper
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel

@Suppress("UNCHECKED_CAST")
class CustomEntityScopeDialog(project: Project,
                              val persistenceUnit: OrmUnit?,
                              puEntities: List<OrmEntity>?,
                              val selectedEntities: Set<OrmEntity>,
                              val parents: Map<String, String>) : HDialogWrapper(project) {

  /**
   * Children of its root node are the only entity nodes, so lookups and selection scan just that
   * one level.
   */
  private val entityTree = EntityCheckBoxTree()

  init {
    title = JpaModelBundle.message("select.entities")
    puEntities?.sortedBy { it.name }?.forEach {
      entityTree.rootNode.add(CheckedTreeNode(it))
    }
    // Clears every check first, so only the preselected entities and their parents end up checked.
    entityTree.rootNode.unselectAllChildNodes()
    // Entities whose class no longer resolves have no qualified name and are dropped from
    // preselection.
    val selectedFqns = selectedEntities.mapNotNull { fqn(it) }
    selectEntities(selectedFqns)
    init()
  }

  override fun createCenterPanel(): JComponent {
    val decorator = ToolbarDecorator.createDecorator(entityTree)
      .addExtraAction(
        object : AnAction({ JpaModelBundle.message("ViewPropertiesPanel.selectAll") }, AllIcons.Actions.Selectall) {
          override fun actionPerformed(e: AnActionEvent) {
            entityTree.rootNode.selectAllChildNodes()
            entityTree.updateUI()
          }
        })
      .addExtraAction(object : AnAction({ JpaModelBundle.message("ViewPropertiesPanel.unselectAll") }, AllIcons.Actions.Unselectall) {
        override fun actionPerformed(e: AnActionEvent) {
          entityTree.rootNode.unselectAllChildNodes()
          entityTree.updateUI()
        }
      })
    decorator.preferredSize = Dimension(350, 400)
    (entityTree.model as DefaultTreeModel).nodeStructureChanged(entityTree.rootNode)
    return decorator.createPanel()

  }

  /**
   * Blocks OK while no node is checked and shows the "select at least one entity" message instead.
   */
  override fun doValidate(): ValidationInfo? {
    return if (entityTree.rootNode.getSelectedNodes().isEmpty()) {
      return ValidationInfo(JpaModelBundle.message("select.at.least.one.entity"))
    } else super.doValidate()
  }

  /**
   * Expands the names with all their parents before checking matches, e.g. with parents {A→B, B→C}
   * and input [A], nodes A, B and C get checked.
   */
  private fun selectEntities(fqns: List<String>) {
    if (fqns.isEmpty()) {
      return
    }

    val fqnsWithParents = fqns.toMutableSet()
    fqns.forEach {
      fqnsWithParents += getParentFqns(it)
    }

    entityTree.rootNode.children()
      .asSequence()
      .filter { it is CheckedTreeNode && fqnsWithParents.contains(fqn(it.userObject as? OrmEntity ?: return@filter false)) }
      .forEach { (it as CheckedTreeNode).isChecked = true }
  }

  /**
   * On OK, reads the checked nodes back as entities; on cancel, returns the incoming selection as
   * a list.
   */
  fun showAndGetResult(): List<OrmEntity> {
    return if (showAndGet()) {
      entityTree.rootNode.getSelectedNodes().mapNotNull { it.userObject as? OrmEntity }
    }
    else {
      selectedEntities.toList()
    }
  }

  private fun fqn(entity: OrmEntity): String? {
    return entity.classPsiPointer?.element?.qualifiedName
  }

  /**
   * Walks the parent chain recursively, e.g. {A→B, B→C} gives {B, C} for A and an empty set for C.
   */
  private fun getParentFqns(fqn: String): Set<String> {
    val parent = parents[fqn] ?: return emptySet()
    return setOf(parent) + getParentFqns(parent)
  }

  /**
   * The root holds a pair rather than an entity, so the renderer draws nothing for it and fqn
   * lookups skip it.
   */
  inner class EntityCheckBoxTree(val rootNode: CheckedTreeNode = CheckedTreeNode(null to "root_node")) :
    CheckboxTree(EntityCheckboxTreeCellRenderer(), rootNode) {
    override fun installSpeedSearch() {
      // Searches by entity name, falling back to the node's string form for non-entity nodes.
      TreeUIHelper.getInstance().installTreeSpeedSearch(this, { path ->
        (path.lastPathComponent as? CheckedTreeNode)?.userObject?.let { (it as? OrmEntity)?.name }
        ?: path.lastPathComponent.toString()
      }, true)
    }

    /**
     * Nodes without a resolvable entity class are ignored, so they never cascade.
     */
    override fun onNodeStateChanged(node: CheckedTreeNode?) {
      node ?: return
      node.userObject?.let { it as? OrmEntity }?.let { fqn(it) }?.also {
        onNodeStateChanged(node.isChecked, it)
      }
    }

    /**
     * Checking propagates upward to each ancestor, and unchecking propagates downward to each
     * child found by scanning the map's values, so a checked child never sits under an unchecked
     * parent.
     */
    private fun onNodeStateChanged(state: Boolean, fqn: String) {
      if (state) {
        val parent = parents.get(fqn)
        if (parent != null) {
          val node = findNodeForFqn(parent)
          node?.isChecked = true
          onNodeStateChanged(true, parent)
        }
      }
      else {
        parents.entries.filter { it.value == fqn }
          .forEach {
            val node = findNodeForFqn(it.key)
            node?.isChecked = false
            onNodeStateChanged(false, it.key)
          }
      }
    }

    /**
     * Returns null when the name belongs to no listed entity, and the callers then just skip the
     * check change.
     */
    private fun findNodeForFqn(fqn: String): CheckedTreeNode? {
      return rootNode.children()
        .asSequence()
        .filterIsInstance<CheckedTreeNode>()
        .firstOrNull {
          fqn(it.userObject as? OrmEntity ?: return@firstOrNull false) == fqn
        }
    }
  }

  class EntityCheckboxTreeCellRenderer(opaque: Boolean = true, usePartialStatusForParentNodes: Boolean = true) :
    CheckboxTree.CheckboxTreeCellRenderer(opaque, usePartialStatusForParentNodes) {

    /**
     * Non-entity nodes, such as the root, get no icon or text.
     */
    override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
      val entity = (value as? CheckedTreeNode)?.userObject as? OrmEntity ?: return
      textRenderer.icon = TypePresentationService.getService().getIcon(entity)
      textRenderer.append(entity.name)
    }
  }
}
