/*
 * Merges a dropped column with an added column in the changelog preview tree. A drop-down link
 * lists candidate changes for the target node, and pairing two nodes swaps them for one
 * modifyDataType or renameColumn tag guarded by columnExists preconditions. After a rename, the
 * same rename is applied to a Hibernate Envers audit table's addColumn, if there is one. Other
 * changes on that table that involve the column are then gathered and shown in a dialog.
 * Subclasses decide how column names are read from tags, and init must be called before the link
 * appears.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.util.XmlBuilder
import com.intellij.jpa.jpb.model.model.DbIdentifierHelper.compareIdentifier
import com.intellij.jpa.jpb.model.service.EnversService
import com.intellij.jpa.jpb.model.util.JpaUtils
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.components.DropDownLink
import javax.swing.JList
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Shares targetNode, tree and dialog with AbstractMergePanel; subclasses supply the name readers
 * and may call updateXmlTag with a drop node and an add node.
 */
abstract class MergeColumnPanel(dialog: ChangeLogPreviewDialog, targetNode: DefaultMutableTreeNode) :
    AbstractMergePanel(dialog, targetNode) {

    companion object {
        /**
         * Each entry names a change tag, the attribute holding its table, and the attribute
         * holding its column. It also says whether that column is compared with the new name or
         * the old one. A null column attribute makes any change of that tag on the table count.
         * For example, dropNotNullConstraint is matched on columnName against the old name, and
         * addNotNullConstraint against the new one.
         */
        val UNNECESSARY_CHANGE_FINDER = listOf(
            UnnecessaryChangeFinder("addNotNullConstraint"),
            UnnecessaryChangeFinder("addForeignKeyConstraint", "baseTableName", "baseColumnNames"),
            UnnecessaryChangeFinder("addPrimaryKey", columnAttrName = "columnNames"),
            UnnecessaryChangeFinder("addUniqueConstraint", columnAttrName = "columnNames"),
            UnnecessaryChangeFinder("dropNotNullConstraint", isNewColumnName = false),
            UnnecessaryChangeFinder("dropForeignKeyConstraint", "baseTableName", null),
            UnnecessaryChangeFinder("dropPrimaryKey", columnAttrName = null),
            UnnecessaryChangeFinder("dropUniqueConstraint", columnAttrName = null),
            UnnecessaryChangeFinder("dropIndex", columnAttrName = null))
    }

    /**
     * Hooks for subclasses; getNewColumnName also supplies the text shown for each popup row.
     */
    abstract fun getOldColumnName(targetXmlTag: XmlTag?): String?
    abstract fun getNewColumnName(valueTag: XmlTag?): String?

    fun init() {
        // The lambda builds a fresh popup each time the link is opened, so the candidates reflect
        // the tree as it is at that moment.
        val mergeLink = DropDownLink(dropDownCaption) {
            val targetChangeModel = targetNode.userObject as ChangeModel
            val targetXmlTag = targetChangeModel.xmlTag
            // A target tag without tableName gives an empty list, so the popup opens with no
            // items.
            val popupChangeNodes = targetXmlTag
                ?.getAttributeValue("tableName")
                ?.let { tree.antagonistChangesCache.getPopupChangeNodes(it, targetChangeModel.columnName, isCreateChange) }
                ?: emptyList()

            // Single selection means at most one candidate is merged per pick.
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
                        val changeModel = value?.userObject as? ChangeModel
                        // A node without a ChangeModel or without a name renders as an empty row
                        // rather than failing.
                        append(getNewColumnName(changeModel?.xmlTag) ?: "")
                    }
                })
                .setItemChosenCallback { changeNode ->
                    updateXmlTag(changeNode!!)
                }
                .createPopup()
        }

        // Without this call the link is built but never added to the panel.
        addMergeComponent(mergeLink)
    }

    /**
     * Uses the same lookup as the popup, so it is true exactly when opening the link would list at
     * least one node.
     */
    fun hasPopupNodes(): Boolean {
        val targetChangeModel = targetNode.userObject as ChangeModel
        val xmlTag = targetChangeModel.xmlTag
        if (xmlTag != null) {
            val tableName = xmlTag.getAttributeValue("tableName")
            if (tableName != null) {
                return tree.antagonistChangesCache
                    .getPopupChangeNodes(tableName, targetChangeModel.columnName, isCreateChange).isNotEmpty()
            }
        }
        return false
    }

    fun getAttrValueFromAddTag(addColumnTag: XmlTag?, attrName: String): String? {
        // Reads only the first child tag, so for an addColumn with several column children, only
        // the first column's attributes are seen.
        return addColumnTag?.subTags?.firstOrNull()?.getAttributeValue(attrName)
    }

    /**
     * Both nodes must hold a ChangeModel with an XML tag; otherwise the method returns without
     * changing the tree.
     */
    protected fun updateXmlTag(dropColumnNode: DefaultMutableTreeNode, addColumnNode: DefaultMutableTreeNode) {
        val addColumnChangeModel = addColumnNode.userObject as? ChangeModel ?: return
        val addColumnTag = addColumnChangeModel.xmlTag ?: return
        val dropColumnChangeModel = dropColumnNode.userObject as? ChangeModel ?: return
        val dropColumnTag = dropColumnChangeModel.xmlTag ?: return
        val oldColumnName = dropColumnTag.getAttributeValue("columnName")
        val newColumnName = getAttrValueFromAddTag(addColumnTag, "name")
        val newType = getAttrValueFromAddTag(addColumnTag, "type")
        // A blank schemaName is treated as absent, so no empty schemaName attribute is written
        // into the new tag.
        val schemaName = addColumnTag.getAttributeValue("schemaName")?.takeIf { it.isNotBlank() }
        val tableName = addColumnTag.getAttributeValue("tableName")
        var newColumnMutableTag: XmlTag
        // Equal names mean only the type changed. Dropping user_name and adding user_name
        // varchar(10) gives modifyDataType with newDataType varchar(10). Adding login varchar(10)
        // instead gives renameColumn from user_name to login with columnDataType varchar(10).
        if (oldColumnName == newColumnName) {
            newColumnMutableTag = XmlBuilder.tag("modifyDataType") {
                schemaName?.let { attribute("schemaName", it) }
                attribute("tableName", tableName!!)
                attribute("columnName", oldColumnName!!)
                attribute("newDataType", newType!!)
            }
                .build(dialog.project)
        } else {
            newColumnMutableTag = XmlBuilder.tag("renameColumn") {
                schemaName?.let { attribute("schemaName", it) }
                attribute("tableName", tableName!!)
                attribute("oldColumnName", oldColumnName!!)
                attribute("newColumnName", newColumnName!!)
                attribute("columnDataType", newType!!)
            }.build(dialog.project)
        }

        // The block builds the precondition of the replacement tag; the old column must exist in
        // both branches.
        val newColumnNode = replaceDropTag(
            addColumnNode,
            dropColumnTag,
            newColumnMutableTag
        ) {
            // oldColumnName in renameColumn always exists
            // addColumn: name - newColumnName; type - varchar(10)
            // =>
            // renameColumn: oldColumnName - oldColumnName; newColumnName - newColumnName; columnDataType - varchar(10)
            // preconditions:
            // - column `newColumnName` must not exist
            // - column `oldColumnName` must exist
            // addColumn: name - oldColumnName
            // =>
            // modifyDataType:
            // type of column `oldColumnName` is the same => the column must exist
            subTag(
                "columnExists",
                "schemaName" to schemaName,
                "tableName" to tableName,
                "columnName" to oldColumnName
            )

            // A rename also requires that no column with the new name exists yet, so the change
            // set is not applied over an existing column.
            if (oldColumnName != newColumnName) {
                // is not the same column => a column with the new name must not exist
                subTag("not") {
                    subTag(
                        "columnExists",
                        "schemaName" to schemaName,
                        "tableName" to tableName,
                        "columnName" to newColumnName
                    )
                }
            }
        }
        // The drop node is handed over together with the new node that replaced the add.
        removeDropAndSelectAdd(dropColumnNode, newColumnNode)
        // The parent change set is updated with the label renameColumn in both branches, including
        // when a modifyDataType was built.
        updateChangeSetAttributes(
            (newColumnNode.parent as? DefaultMutableTreeNode)?.userObject as? ChangeSetModel,
            "renameColumn"
        )
        // The follow-up steps run only when the table and both column names were read; otherwise
        // only the main merge takes effect.
        if (tableName != null && oldColumnName != null && newColumnName != null) {
            renameEnversColumn(tableName, oldColumnName, newColumnName)
            findAndShowDependsChanges(tableName, oldColumnName, newColumnName)
        }
    }

    private fun renameEnversColumn(tableName: String, oldColumnName: String, newColumnName: String) {
        // A type-only change leaves the audit table alone.
        if (oldColumnName == newColumnName)
            return

        // Projects without Hibernate Envers have no audit tables to follow.
        if (!JpaUtils.isHibernateEnversProject(dialog.project, null))
            return

        val enversProperties = EnversService.getInstance(dialog.project).actualEnversProperties

        // The audit table name is prefix + table + suffix; with an empty prefix and suffix _AUD,
        // table orders gives orders_AUD.
        val auditTableName =
            "${enversProperties.auditTablePrefix}${tableName}${enversProperties.auditTableSuffix}"

        // Only addColumn changes qualify, and only when their first column is named like the new
        // column and their table equals the audit table, ignoring case.
        tree.rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true).forEach { changeNode ->
            (changeNode.userObject as? ChangeModel)?.let { changeModel ->
                if (changeModel.tagName == "addColumn") {
                    changeModel.xmlTag?.let { changeXmlTag ->
                        if (newColumnName.equals(getAttrValueFromAddTag(changeXmlTag, "name"), ignoreCase = true) &&
                            auditTableName.equals(changeXmlTag.getAttributeValue("tableName"), ignoreCase = true)
                        ) {
                            // The schema is taken from the audit addColumn itself, not from the
                            // main table's change.
                            val schemaName =
                                changeXmlTag.getAttributeValue("schemaName")?.takeIf { it.isNotBlank() }
                            val newColumnTag = XmlBuilder.tag("renameColumn") {
                                schemaName?.let { attribute("schemaName", it) }
                                attribute("tableName", auditTableName)
                                attribute("oldColumnName", oldColumnName)
                                attribute("newColumnName", newColumnName)
                                attribute("columnDataType", getAttrValueFromAddTag(changeXmlTag, "type")!!)
                            }
                                .build(dialog.project)

                            // The audit precondition only requires that the old column exists;
                            // unlike the main table, there is no check that the new name is
                            // absent.
                            replaceDropTag(
                                changeNode,
                                changeXmlTag,
                                newColumnTag
                            ) {
                                subTag(
                                    "columnExists",
                                    "schemaName" to schemaName,
                                    "tableName" to auditTableName,
                                    "columnName" to oldColumnName
                                )
                            }
                            // The audit table's drop of the old column goes too, as the main table's does.
                            tree.rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true).filter {
                                val model = it.userObject as ChangeModel
                                // Matches on the model's tableName and columnName, ignoring case,
                                // so every dropColumn of the old audit column is removed.
                                model.tagName == "dropColumn" && auditTableName.equals(model.tableName, true) && oldColumnName.equals(model.columnName, true)
                            }.forEach { removeNode(it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every ChangeModel node in the dialog's tree and hands the matches to the dialog, even
     * when the list is empty.
     */
    private fun findAndShowDependsChanges(tableName: String, oldColumnName: String, newColumnName: String) {
        val changeNodes = dialog.tree.rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true)
        val dependsChanges = findUnnecessaryChanges(tableName, oldColumnName, newColumnName, changeNodes)
        showUnnecessaryDialog(dependsChanges)
    }

    private fun findUnnecessaryChanges(
        tableName: String,
        oldColumnName: String,
        newColumnName: String,
        changeNodes: Collection<DefaultMutableTreeNode>
    ): List<DefaultMutableTreeNode> {
        val dependsChanges = ArrayList<DefaultMutableTreeNode>()
        for (changeNode in changeNodes) {
            val changeModel = changeNode.userObject as? ChangeModel ?: continue
            val changeTagName = changeModel.tagName
            val changeXmlTag = changeModel.xmlTag ?: continue

            // A node is checked against every finder with the same tag name.
            for (changeFinder in UNNECESSARY_CHANGE_FINDER) {
                if (changeFinder.tagName == changeTagName) {
                    val currTableName = changeXmlTag.getAttributeValue(changeFinder.tableAttrName)
                    val columnAttrName = changeFinder.columnAttrName
                    // Finders without a column attribute match on the table alone, so for example
                    // any dropIndex on the table is collected.
                    if (columnAttrName == null) {
                        if (compareIdentifier(currTableName, tableName)) {
                            dependsChanges.add(changeNode)
                        }
                        continue
                    }

                    val currColumnName = changeXmlTag.getAttributeValue(columnAttrName)
                    // isNewColumnName decides whether the change's column is compared with the new
                    // name or the old one.
                    if (compareIdentifier(currTableName, tableName) &&
                        (changeFinder.isNewColumnName && compareIdentifier(currColumnName, newColumnName) ||
                                !changeFinder.isNewColumnName && compareIdentifier(currColumnName, oldColumnName))
                    ) {
                        dependsChanges.add(changeNode)
                    }

                }
            }

            // For createIndex, the column child tags are lowercased and compared with the
            // lowercased new name. An index on ORDERS over (Login, id) matches new name login.
            if ("createIndex" == changeTagName) {
                val currTableName = changeXmlTag.getAttributeValue("tableName")
                if (compareIdentifier(currTableName, tableName)) {
                    val indexColumnNames = changeXmlTag.subTags
                        .filter { it.localName == "column" }
                        .map { it.getAttributeValue("name")?.lowercase() }

                    if (indexColumnNames.contains(newColumnName.lowercase())) {
                        dependsChanges.add(changeNode)
                    }
                }
            }
        }

        // Foreign key pairs found by findRelatedFkConstraints are appended after the per-node
        // matches.
        dependsChanges.addAll(findRelatedFkConstraints(tableName, newColumnName, changeNodes))
        return dependsChanges
    }

    private fun findRelatedFkConstraints(
        tableName: String,
        newColumnName: String,
        changeNodes: Collection<DefaultMutableTreeNode>
    ): Collection<DefaultMutableTreeNode> {
        // Only nodes for which DropFkConstraintModel.create returns a model count as drops; with
        // none, no pair can form.
        val dropFkConstraintModels = changeNodes.mapNotNull { DropFkConstraintModel.create(it) }
        if (dropFkConstraintModels.isEmpty()) {
            return emptyList()
        }

        val result = ArrayList<DefaultMutableTreeNode>()
        for (addConstraintChange in changeNodes) {
            val changeModel = addConstraintChange.userObject as? ChangeModel ?: continue
            val xmlTag = changeModel.xmlTag ?: continue
            // Uses the tag's local name here, whereas the finders compare the model's tagName.
            if ("addForeignKeyConstraint" != xmlTag.localName) {
                continue
            }

            val refColumnNames = xmlTag.getAttributeValue("referencedColumnNames")
            val refTableName = xmlTag.getAttributeValue("referencedTableName")

            // The foreign key must point at the merged table and reference exactly the new column
            // name.
            if (compareIdentifier(refColumnNames, newColumnName) && compareIdentifier(refTableName, tableName)) {
                val baseTableName = xmlTag.getAttributeValue("baseTableName") ?: continue
                val constraintName = xmlTag.getAttributeValue("constraintName") ?: continue
                // The base table and constraint name are compared with plain string equality, so
                // differences in case do not match.
                val dropConstraintChange = dropFkConstraintModels.firstOrNull {
                    it.baseTableName == baseTableName && it.constraintName == constraintName
                }

                // Drop and add are reported together, drop first; an add without a matching drop
                // is not reported.
                if (dropConstraintChange != null) {
                    result.add(dropConstraintChange.node)
                    result.add(addConstraintChange)
                }
            }
        }
        return result
    }

    /**
     * Defaults describe the common shape: table in tableName, column in columnName, compared with
     * the new name.
     */
    class UnnecessaryChangeFinder(
        val tagName: String,
        val tableAttrName: String = "tableName",
        val columnAttrName: String? = "columnName",
        val isNewColumnName: Boolean = true
    )
}
