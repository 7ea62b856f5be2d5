/*
 * Merges a sequence change with its opposite change. A drop-down lists drop changes when this
 * panel shows a create change, and create changes otherwise. The two-node updateXmlTag then turns
 * the pair into one guarded renameSequence change, removes the drop node and updates the enclosing
 * change set.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.util.XmlBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.components.DropDownLink

import javax.swing.JList
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode

abstract class MergeSequencePanel(dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode) : AbstractMergePanel(dialog, targetNode) {

    // A create change is merged with a drop change and vice versa
    private val popupChangeNodes get() = with(tree.antagonistChangesCache.sequences) {
        if (isCreateChange) dropChanges else createChanges
    }

    fun init() {
        val mergeLink = DropDownLink(dropDownCaption) {
            // The popup is built on each click, so it lists the cached nodes as they are at that
            // moment, and only one node can be picked.
            JBPopupFactory.getInstance().createPopupChooserBuilder(popupChangeNodes)
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    .setRenderer(object : ColoredListCellRenderer<DefaultMutableTreeNode>() {
                        override fun customizeCellRenderer(
                            list: JList<out DefaultMutableTreeNode>,
                            value: DefaultMutableTreeNode?,
                            index: Int,
                            selected: Boolean,
                            hasFocus: Boolean
                        ) {
                            // Each row shows its node's user object text, or nothing when it is
                            // null.
                            append(value?.userObject?.toString().orEmpty())
                        }
                    })
                    .setItemChosenCallback { selectedNode ->
                        updateXmlTag(selectedNode!!)
                    }.createPopup()
        }
        addMergeComponent(mergeLink)
    }

    protected fun updateXmlTag(dropSequenceNode: DefaultMutableTreeNode, createSequenceNode: DefaultMutableTreeNode) {
        // If either node lacks a ChangeModel with an XML tag, the method returns and nothing
        // changes.
        val createTag = (createSequenceNode.userObject as? ChangeModel)?.xmlTag ?: return
        val dropTag = (dropSequenceNode.userObject as? ChangeModel)?.xmlTag ?: return

        val schemaName = createTag.getAttributeValue("schemaName")?.takeIf { it.isNotBlank() }
        val oldSequenceName = dropTag.getAttributeValue("sequenceName")
        val newSequenceName = createTag.getAttributeValue("sequenceName")

        // For example, dropping seq_a and creating seq_b in schema app gives renameSequence with
        // oldSequenceName seq_a and newSequenceName seq_b; a blank schema name is passed as null.
        val renameSequenceTag = XmlBuilder.tag(
            "renameSequence",
            "schemaName" to schemaName,
            "oldSequenceName" to oldSequenceName,
            "newSequenceName" to newSequenceName,
        ).build(dialog.project)

        val newNode = replaceDropTag(createSequenceNode, dropTag, renameSequenceTag) {
            // The preconditions require that the old sequence exists and the new one does not yet
            // exist.
            subTag("sequenceExists", "schemaName" to schemaName, "sequenceName" to oldSequenceName)
            subTag("not") {
                subTag("sequenceExists", "schemaName" to schemaName, "sequenceName" to newSequenceName)
            }
        }
        // The drop node is removed and the new node is selected. The parent's ChangeSetModel, or
        // null if the parent has none, is then updated for renameSequence.
        removeDropAndSelectAdd(dropSequenceNode, newNode)
        updateChangeSetAttributes((newNode.parent as? DefaultMutableTreeNode)?.userObject as? ChangeSetModel, "renameSequence")
    }
}
