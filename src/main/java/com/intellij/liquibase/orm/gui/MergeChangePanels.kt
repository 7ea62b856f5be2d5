package com.intellij.liquibase.orm.gui

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.psi.xml.XmlTag
import javax.swing.tree.DefaultMutableTreeNode

/*
 * The merge intentions of the preview: the target node is a create (add) or a drop change, and
 * the change chosen in the popup is the opposite one. Both leave the antagonist cache once merged.
 */

private inline fun AbstractMergePanel.merge(
  selectedNode: DefaultMutableTreeNode,
  update: (drop: DefaultMutableTreeNode, create: DefaultMutableTreeNode) -> Unit
) {
  val (drop, create) = if (isCreateChange) selectedNode to targetNode else targetNode to selectedNode
  tree.removeNodeFromCache(drop)
  tree.removeNodeFromCache(create)
  update(drop, create)
}

class MergeColumnChangePanel(dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode, override val isCreateChange: Boolean) :
  MergeColumnPanel(dialog, targetNode) {

  override val dropDownCaption: String =
    LiquibaseResourceBundle.message(if (isCreateChange) "merge.with.drop.column" else "merge.with.add.column")

  override fun getOldColumnName(targetXmlTag: XmlTag?): String? =
    if (isCreateChange) getAttrValueFromAddTag(targetXmlTag, "name") else targetXmlTag?.getAttributeValue("columnName")

  // The name of a popup entry's column: entries are drops for an add, adds for a drop.
  override fun getNewColumnName(valueTag: XmlTag?): String? =
    if (isCreateChange) valueTag?.getAttributeValue("columnName") else getAttrValueFromAddTag(valueTag, "name")

  override fun updateXmlTag(selectedNode: DefaultMutableTreeNode) = merge(selectedNode, ::updateXmlTag)
}

class MergeTableChangePanel(dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode, override val isCreateChange: Boolean) :
  MergeTablePanel(dialog, targetNode) {

  override val dropDownCaption: String =
    LiquibaseResourceBundle.message(if (isCreateChange) "merge.with.drop.table" else "merge.with.create.table")

  override fun updateXmlTag(selectedNode: DefaultMutableTreeNode) = merge(selectedNode, ::updateXmlTag)
}

class MergeSequenceChangePanel(dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode, override val isCreateChange: Boolean) :
  MergeSequencePanel(dialog, targetNode) {

  override val dropDownCaption: String =
    LiquibaseResourceBundle.message(if (isCreateChange) "merge.with.drop.sequence" else "merge.with.create.sequence")

  override fun updateXmlTag(selectedNode: DefaultMutableTreeNode) = merge(selectedNode, ::updateXmlTag)
}
