/*
 * Base panel for the changelog preview dialog that turns a drop change plus an add change into a
 * single change node in the dialog's tree. replaceDropTag swaps the drop tag's XML for a new tag
 * inside a write command. It then builds an optional rollback and preconditions from the project's
 * migration config and wraps the result through changeModelCreator. Finally it puts the new node
 * where the add node was. The removal helpers keep the tree free of empty parent nodes, and
 * subclasses supply the caption, the create flag and updateXmlTag.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.core.util.XmlBuilder
import com.intellij.jpa.jpb.model.ui.HorizontalLayoutPanel
import com.intellij.jpa.jpb.model.ui.VerticalLayoutPanel
import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.tree.TreeUtil
import java.awt.Component
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.MutableTreeNode
import liquibase.precondition.core.PreconditionContainer

abstract class AbstractMergePanel(
    val dialog: ChangeLogPreviewDialog,
    val targetNode: DefaultMutableTreeNode
) : VerticalLayoutPanel() {

    abstract fun updateXmlTag(selectedNode: DefaultMutableTreeNode)

    abstract val dropDownCaption: String

    abstract val isCreateChange: Boolean

    val tree = dialog.tree

    /**
     * Default creator marks every built change as SAFE; assign a different creator before calling
     * replaceDropTag to change how the model is built.
     */
    var changeModelCreator: ChangeModelCreator = object : ChangeModelCreator() {}

    protected fun replaceDropTag(
        addNode: DefaultMutableTreeNode,
        dropTag: XmlTag,
        newTag: XmlTag,
        preconditionsCreator: XmlBuilder.() -> Unit
    ): DefaultMutableTreeNode {
        // PSI edits must run in a write command; the returned tag is the one now in the file, and
        // later steps use it rather than newTag.
        val replacedNewTag = WriteCommandAction.runWriteCommandAction(
            dialog.project, Computable { dropTag.replace(newTag) as XmlTag }
        )
        val templateState = DatabaseMigrationConfig.getInstance(dialog.project).state
        // An explicit empty rollback is added only when the config asks for rollbacks and
        // Liquibase cannot derive one for this tag name; otherwise rollback stays null.
        val rollbackModel: RollbackModel? = if (templateState.isCreateRollback) {
            val tagName = newTag.name
            if (!LiquibaseConstant.isAutoRollbackSupported(tagName)) {
                RollbackModel(XmlBuilder.tag("rollback").subTag("empty").build(dialog.project))
            } else {
                null
            }
        } else {
            null
        }

        // The changeset template is found by the replaced tag's name, and the first match wins;
        // with no match there are no preconditions.
        val template = templateState.liquibaseChangesetTemplates.firstOrNull { it.name == replacedNewTag.name }

        val preconditionModel: PreconditionModel? = if (template?.preconditionOnFail != null) {
            val builder = XmlBuilder.tag("preConditions")
            // HALT is Liquibase's default onFail, so the attribute is written only for other
            // options.
            if (template.preconditionOnFail != PreconditionContainer.FailOption.HALT) {
                builder.attribute("onFail", template.preconditionOnFail!!.name)
            }

            // The caller's lambda adds the actual precondition children after the onFail attribute
            // is set.
            preconditionsCreator(builder)

            PreconditionModel(builder.build(dialog.project))
        } else {
            null
        }
        val newNode = DefaultMutableTreeNode(
            changeModelCreator.create(
                replacedNewTag, preconditionModel, rollbackModel
            )
        )

        // The parent is read before removal, because removeNodeFromParent detaches addNode and
        // clears its parent.
        val parentForAdd = (addNode.parent as DefaultMutableTreeNode)
        tree.myTreeModel.removeNodeFromParent(addNode)
        // The new node always goes to index 0 of that parent, not to the add node's old position.
        tree.myTreeModel.insertNodeInto(newNode, parentForAdd, 0)

        return newNode
    }

    protected fun removeDropAndSelectAdd(dropNode: DefaultMutableTreeNode, addNode: DefaultMutableTreeNode) {
        removeNode(dropNode)

        // Clearing first leaves addNode as the only selected path.
        tree.setSelectionPath(null)
        TreeUtil.selectNode(tree, addNode)
    }

    protected fun removeNode(node: DefaultMutableTreeNode) {
        val parentNode = node.parent
        tree.myTreeModel.removeNodeFromParent(node)
        // Only one level is pruned: an emptied parent is removed, but the grandparent is not
        // checked.
        if (parentNode is MutableTreeNode && parentNode.childCount == 0) {
            tree.myTreeModel.removeNodeFromParent(parentNode)
        }
    }

    protected fun updateChangeSetAttributes(changeSetModel: ChangeSetModel?, changeTagName: String) {
        if (changeSetModel == null) return
        val template = DatabaseMigrationConfig.getInstance(dialog.project).state.liquibaseChangesetTemplates.firstOrNull {
            it.name == changeTagName
        }
        // With no matching template both flags are reset to null, not left unchanged.
        changeSetModel.failOnError = template?.failOnError
        changeSetModel.runOnChange = template?.runOnChange
    }

    protected fun addMergeComponent(mergeComponent: Component) {
        val panel = HorizontalLayoutPanel(6)
        panel.add(JBLabel().apply {
            icon = AllIcons.Actions.IntentionBulb
        })
        panel.add(mergeComponent)
        add(panel)
    }

    /**
     * An empty list opens no dialog; nodes are removed only if the user confirms, and each goes
     * through removeNode so emptied parents are pruned.
     */
    protected fun showUnnecessaryDialog(dependsChanges: List<DefaultMutableTreeNode>) {
        if (dependsChanges.isEmpty()) return

        val chooseChangeNodesDialog = ChooseUnnecessaryChangesDialog(dialog.project, dependsChanges)
        if (chooseChangeNodesDialog.showAndGet()) {
            chooseChangeNodesDialog.getUnnecessaryChangeNodes().forEach { removeNode(it) }
        }
    }

    abstract class ChangeModelCreator {
        open fun create(
            xmlTag: XmlTag,
            preconditionsModel: PreconditionModel?,
            rollbackModel: RollbackModel?
        ): ChangeModel {
            return ChangeModel(
                xmlTag,
                LiquibaseChange.DangerLevel.SAFE,
                preconditionsModel,
                rollbackModel
            )
        }
    }
}
