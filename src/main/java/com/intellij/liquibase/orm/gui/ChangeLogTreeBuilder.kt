package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.psi.xml.XmlTag
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** Fills the preview tree from the generated changelogs, one root `databaseChangeLog` tag per data store. */
interface ChangeLogTreeBuilder {
  val ormFramework: OrmFramework

  suspend fun init(
    changeLogs: Map<DataStore, XmlTag>,
    treeModel: DefaultTreeModel,
    rootNode: DefaultMutableTreeNode,
    ignoredNode: DefaultMutableTreeNode
  )
}
