/*
 * Adds a change-set combo box under the change-log selection of the parent dialog.
 * createFormBuilder fills the combo with every change-set node found under the change-log nodes,
 * then adds one trailing "new change set" entry. It also links the two combos, so picking the
 * new-change-log entry selects and locks the new-change-set entry. Callers read the choice through
 * getChangeSetNode.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.FormBuilder

import javax.swing.JList
import javax.swing.tree.DefaultMutableTreeNode

class SelectChangeSetDialog(project: Project, tree: ChangeLogTree) : SelectChangeLogDialog(project,
                                                                                          tree) {

    init {
        title = LiquibaseResourceBundle.message("choose.change.set")
    }

    /**
     * Assigned only inside createFormBuilder, so reading it before the form is built throws.
     */
    lateinit var changeSetField: ComboBox<Any>


    override fun createFormBuilder(): FormBuilder {
        val newChangeSetItem = LiquibaseResourceBundle.message("select.change.dialog.newChangeSet")
        val newChangeLogItem = LiquibaseResourceBundle.message("select.change.dialog.newChangeLog")

        // The listener resolves changeSetField only when an action fires, so registering it before
        // the combo is assigned below works if no action fires during setup.
        changeLogField.addActionListener {
            val selectedItem = changeLogField.selectedItem
            if (selectedItem == newChangeLogItem) {
                changeSetField.selectedItem = newChangeSetItem
            }
            changeSetField.isEnabled = selectedItem != newChangeLogItem
        }

        changeSetField = ComboBox()
        getChangeLogNodes().forEach { changeLogNode ->
            val changeSetNodes = changeLogNode.getChildrenNodeByUserObjectType(
                ChangeSetModel::class.java)
            changeSetNodes.forEach { changeSetNode ->
                changeSetField.addItem(changeSetNode)
            }
        }
        // This is the only non-node item, and it always sits last, after all existing change sets.
        changeSetField.addItem(newChangeSetItem)

        changeSetField.renderer = object : ChangeLogCellRender() {

            override fun customizeCellRenderer(list: JList<out Any>, value: Any?, index: Int, selected: Boolean,
                                               hasFocus: Boolean) {
                super.customizeCellRenderer(list, value, index, selected, hasFocus)
                val node = value as? DefaultMutableTreeNode
                // The plain string entry and non-change-set nodes stop here with only what the
                // base renderer drew.
                val changeSetModel = node?.userObject as? ChangeSetModel ?: return
                append(changeSetModel.id)
                getChangeSetPresentable(value as DefaultMutableTreeNode)?.let { append(it, SimpleTextAttributes.GRAYED_ATTRIBUTES) }
            }
        }

        return super.createFormBuilder().addLabeledComponent(
            LiquibaseResourceBundle.messageWithColon("change.set"), changeSetField)

    }

    /**
     * Looks only at the first change under the set. For a change with presentableName "P" and
     * tagName "t", it yields " P:t", and the leading space separates it from the id. With no child
     * change it yields null.
     */
    @NlsSafe
    private fun getChangeSetPresentable(node: DefaultMutableTreeNode): String? {
        val changeNode = node.getChildrenNodeByUserObjectType(ChangeModel::class.java).firstOrNull()
        if (changeNode != null) {
            val changeModel = changeNode.userObject as ChangeModel
            return " ${changeModel.presentableName}:${changeModel.tagName}"
        }
        return null
    }


    /**
     * Returns null when the trailing "new change set" string is selected, because it is not a tree
     * node.
     */
    fun getChangeSetNode(): DefaultMutableTreeNode? {
        return changeSetField.selectedItem as? DefaultMutableTreeNode
    }
}
