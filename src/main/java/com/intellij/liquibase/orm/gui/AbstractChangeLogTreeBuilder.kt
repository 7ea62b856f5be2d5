/*
 * Builds a Swing tree of Liquibase changes from changelog XML. Subclasses fill it in doInit and
 * call addChange for each change tag under a changeSet node. addChange splits column changes into
 * single-column copies. addChangeOrIgnore then uses LiquibaseChangesConfig to put each model under
 * that changeSet node or under the shared ignored node. init must run first, since it sets the
 * lateinit nodes that these methods write to.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

abstract class AbstractChangeLogTreeBuilder(
  protected val project: Project,
  override val ormFramework: OrmFramework
) : ChangeLogTreeBuilder {
  protected val liquibaseChangesConfig = LiquibaseChangesConfig.getInstance(project)
  protected lateinit var rootNode: DefaultMutableTreeNode
  protected lateinit var ignoredNode: DefaultMutableTreeNode

  override suspend fun init(
    changeLogs: Map<DataStore, XmlTag>,
    treeModel: DefaultTreeModel,
    rootNode: DefaultMutableTreeNode,
    ignoredNode: DefaultMutableTreeNode
  ) {
    // The root is read from the tree model, and both nodes are set before doInit because
    // addChangeOrIgnore writes to ignoredNode.
    this.rootNode = treeModel.root as DefaultMutableTreeNode
    this.ignoredNode = ignoredNode

    doInit(changeLogs, treeModel)
  }

  protected abstract suspend fun doInit(changeLogs: Map<DataStore, XmlTag>, treeModel: DefaultTreeModel)

  fun addChange(changeSetNode: DefaultMutableTreeNode, changeTag: XmlTag) {
    val tagName = changeTag.localName
    // A dropColumn with a columnName attribute first gets a childless copy of its own. It then
    // still goes through the column branch below, so a columnName plus two column children yields
    // three models.
    if(tagName == "dropColumn") {
      val dropColumnName = changeTag.getAttributeValue("columnName")
      if(!dropColumnName.isNullOrBlank()) {
        val copyDropTag = changeTag.copy() as XmlTag
        copyDropTag.subTags.forEach { it.delete() }

        addChangeOrIgnore(changeSetNode, copyDropTag, changeTag.parentTag)
      }
    }
    val isColumnChange = tagName == "addColumn" || tagName == "dropColumn"
    // An add or drop with several columns becomes one change per column, each a plain copy of the tag
    if (isColumnChange) {
      // Remove the child elements so that the columns are not copied
      changeTag.findSubTags("column").forEach { columnTag ->
        val copyTag = changeTag.copy() as XmlTag
        copyTag.subTags.forEach { it.delete() }
        copyTag.addSubTag(columnTag.copy() as XmlTag, false)

        addChangeOrIgnore(changeSetNode, copyTag, changeTag.parentTag)
      }
    } else {
      addChangeOrIgnore(changeSetNode, changeTag, changeTag.parentTag)
    }
  }

  protected open fun addChangeOrIgnore(changeSetNode: DefaultMutableTreeNode, changeTag: XmlTag, changeSetTag: XmlTag?) {
    // preConditions and rollback are judged by the first sibling that is neither. If there is no
    // parent or no such sibling, the method returns without adding anything.
    val mainTag = when (changeTag.localName) {
      "preConditions", "rollback" -> {
        (changeTag.parentTag?.subTags ?: return).firstOrNull { it.localName != "preConditions" && it.localName != "rollback" } ?: return
      }
      else -> changeTag
    }
    // This is null when the tag name is unknown to the config, and createChangeModel then falls
    // back to SAFE.
    val change = liquibaseChangesConfig.findChangeByTagName(mainTag.localName)

    if (!liquibaseChangesConfig.isChangeIgnored(mainTag, change)) {
      val model = when (changeTag.localName) {
        "preConditions" -> PreconditionModel(changeTag)
        "rollback" -> RollbackModel(changeTag)
        else -> createChangeModel(changeTag, change, changeSetTag)
      }

      changeSetNode.add(DefaultMutableTreeNode(model))
    } else if (changeTag == mainTag) { // preConditions and rollback are not put under Ignored
      ignoredNode.add(DefaultMutableTreeNode(createChangeModel(changeTag, change, changeSetTag)))
    }
  }

  protected open fun createChangeModel(changeTag: XmlTag, change: LiquibaseChange?, changeSetTag: XmlTag?): ChangeModel {
    // A change missing from the config is treated as SAFE.
    val dangerLevel = change?.dangerLevel ?: LiquibaseChange.DangerLevel.SAFE
    return ChangeModel(changeTag, dangerLevel, changeSetTag)
  }
}
