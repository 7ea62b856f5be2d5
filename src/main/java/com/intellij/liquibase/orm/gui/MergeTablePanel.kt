/*
 * Lets the user merge a create-table change with a drop-table change into one renameTable change.
 * init adds a drop-down link whose popup lists the opposite kind of table change from the tree's
 * antagonist-changes cache, and choosing one passes that node to updateXmlTag. The two-node
 * updateXmlTag builds the renameTable tag from both tables' names and swaps it in with rename
 * checks. It then removes the drop node and updates the enclosing change set. Finally it gathers
 * foreign key, index and unique constraint changes tied to the renamed table and passes them to
 * showUnnecessaryDialog.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.util.XmlBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.components.DropDownLink
import javax.swing.JList
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode

abstract class MergeTablePanel(
  dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode
) : AbstractMergePanel(dialog, targetNode) {

  fun init() {
    // The popup and its node list are built inside the link's lambda, so the list reflects the
    // cache at the time the popup is built, not when init ran.
    val mergeLink = DropDownLink(dropDownCaption) { link: DropDownLink ->
      JBPopupFactory.getInstance().createPopupChooserBuilder(popupChangeNodes)
        .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        .setRenderer(object : ColoredListCellRenderer<DefaultMutableTreeNode>() {
          override fun customizeCellRenderer(list: JList<out DefaultMutableTreeNode>,
                                             value: DefaultMutableTreeNode?,
                                             index: Int,
                                             selected: Boolean,
                                             hasFocus: Boolean) {
            // A node without a user object shows as an empty row.
            append(value?.userObject?.toString() ?: "")
          }
        })
        .setItemChosenCallback { selectedNode ->
          updateXmlTag(selectedNode!!)
        }
        .createPopup()
    }
    addMergeComponent(mergeLink)
  }

  protected fun updateXmlTag(dropTableNode: DefaultMutableTreeNode, createTableNode: DefaultMutableTreeNode) {
    // Returns with nothing changed when either node lacks a ChangeModel or an XML tag; the old
    // name comes from the drop tag, and the new name and schema come from the create tag.
    val createTag = (createTableNode.userObject as? ChangeModel)?.xmlTag ?: return
    val dropTag = (dropTableNode.userObject as? ChangeModel)?.xmlTag ?: return
    val oldTableName = dropTag.getAttributeValue("tableName")
    val newTableName = createTag.getAttributeValue("tableName")
    // A blank schema is treated the same as a missing attribute.
    val schemaName = createTag.getAttributeValue("schemaName")?.takeIf { it.isNotBlank() }

    val renameTableTag = XmlBuilder
      .tag(
        "renameTable",
        "schemaName" to schemaName,
        "oldTableName" to oldTableName,
        "newTableName" to newTableName
      )
      .build(dialog.project)

    // The block adds checks that the old table exists and that the new table does not.
    val newNode = replaceDropTag(createTableNode, dropTag, renameTableTag) {
      subTag("tableExists", "schemaName" to schemaName, "tableName" to oldTableName)
      subTag("not") {
        subTag("tableExists", "schemaName" to schemaName, "tableName" to newTableName)
      }
    }
    removeDropAndSelectAdd(dropTableNode, newNode)
    updateChangeSetAttributes((newNode.parent as? DefaultMutableTreeNode)?.userObject as? ChangeSetModel, "renameTable")
    // Dependent changes are searched only when both names are present, because matching compares
    // tag attributes against them.
    if (oldTableName != null && newTableName != null) {
      findAndShowDependsChanges(oldTableName, newTableName)
    }
  }

  private fun findAndShowDependsChanges(oldTableName: String, newTableName: String) {
    val changeNodes = dialog.tree.rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true)
    val dependsChanges = findUnnecessaryChanges(oldTableName, newTableName, changeNodes, UNNECESSARY_CHANGE_FINDER)
    showUnnecessaryDialog(dependsChanges)
  }

  /**
   * Collects change nodes whose tag name matches a finder and whose table attribute equals the new
   * name when isNewTableName is set, or the old name otherwise. When a matching finder has
   * subDependents, the matched tag's value for each sub-finder attribute becomes both names in a
   * recursive search limited to those sub-finders. Example: when renaming a to b, an
   * addForeignKeyConstraint with referencedTableName b and baseTableName c is collected. The
   * search then also collects every dropForeignKeyConstraint whose baseTableName is c.
   */
  private fun findUnnecessaryChanges(
    oldTableName: String,
    newTableName: String,
    changeNodes: Collection<DefaultMutableTreeNode>,
    finders: List<UnnecessaryChangeFinder>
  ): MutableList<DefaultMutableTreeNode> {
    val dependsChanges: MutableList<DefaultMutableTreeNode> = ArrayList()
    for (changeNode in changeNodes) {
      val model = changeNode.userObject as? ChangeModel ?: continue
      val changeTagName = model.tagName
      val changeXmlTag = model.xmlTag ?: continue
      for (changeFinder in finders) {
        if (changeFinder.tagName == changeTagName) {
          val tableName = changeXmlTag.getAttributeValue(changeFinder.tableAttrName)
          if (changeFinder.isNewTableName && tableName == newTableName ||
              !changeFinder.isNewTableName && tableName == oldTableName) {
            dependsChanges.add(changeNode)
            for (subDependent in changeFinder.subDependents) {
              val dependentTableName = changeXmlTag.getAttributeValue(subDependent.tableAttrName) ?: continue
              dependsChanges.addAll(findUnnecessaryChanges(dependentTableName, dependentTableName, changeNodes, changeFinder.subDependents))
            }
          }
        }
      }
    }
    return dependsChanges
  }

  /**
   * On a create change the panel offers drop changes to merge with; otherwise it offers create
   * changes.
   */
  private val popupChangeNodes: List<DefaultMutableTreeNode>
    get() {
      val changeItem = tree.antagonistChangesCache.tables
      return if (isCreateChange) changeItem.dropChanges else changeItem.createChanges
    }

  class UnnecessaryChangeFinder(
    val tagName: String,
    val tableAttrName: String,
    val isNewTableName: Boolean,
    val subDependents: List<UnnecessaryChangeFinder> = emptyList()
  )

  companion object {
    val UNNECESSARY_CHANGE_FINDER = listOf(
      UnnecessaryChangeFinder("addForeignKeyConstraint", "baseTableName", true),
      UnnecessaryChangeFinder("dropForeignKeyConstraint", "baseTableName", false),
      UnnecessaryChangeFinder("addForeignKeyConstraint", "referencedTableName", true, subDependents = listOf(
        UnnecessaryChangeFinder("dropForeignKeyConstraint", "baseTableName", false),
      )),
      UnnecessaryChangeFinder("createIndex", "tableName", true),
      UnnecessaryChangeFinder("dropIndex", "tableName", false),
      UnnecessaryChangeFinder("addUniqueConstraint", "tableName", true),
      UnnecessaryChangeFinder("dropUniqueConstraint", "tableName", false),
    )
  }
}
