package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.xml.XmlTag
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * One changelog node per data store, one node per change set, and the change nodes under them;
 * ignored changes go under the "Ignored" node, which comes last. A new changelog is placed in the
 * last chosen changelog directory (under the main changelog's source root; else beside the main
 * changelog) and included from the main changelog.
 */
class DefaultChangeLogTreeBuilder(project: Project, ormFramework: OrmFramework) : AbstractChangeLogTreeBuilder(project, ormFramework) {

  override suspend fun doInit(changeLogs: Map<DataStore, XmlTag>, treeModel: DefaultTreeModel) {
    val liquibaseManager = LiquibaseManager.getInstance(project)
    val mainChangeLogPath = liquibaseManager.findMainChangeLogSpringPropertyPath(null)
    readAction {
      val mainChangeLog = mainChangeLogPath?.let { liquibaseManager.getChangeLogFile(it) }?.virtualFile
      // The chosen directory is kept as the new-changelog dialog wrote it: relative to the source root, or absolute.
      val sourceRoot = mainChangeLog?.let { ProjectFileIndex.getInstance(project).getSourceRootForFile(it) }?.path
      val directory = DiffGenerationConfig.getInstance(project).liquibaseDirectory?.takeIf { it.isNotBlank() }
        ?.let { if (File(it).isAbsolute || sourceRoot == null) it else File(sourceRoot, it).path } ?: mainChangeLog?.parent?.path ?: ""
      val fileType = DatabaseMigrationConfig.getInstance(project).state.liquibaseFileType
      val fileNames = ArrayList<String>()
      for ((dataStore, changeLogTag) in changeLogs) {
        val fileName = LiquibaseHelper.getInstance(project).generateChangeLogName(directory, fileNames)
        fileNames.add(fileName)
        val changeLogModel = ChangeLogModel(withExtension(fileName, fileType.fileExtensions.first())).also {
          it.directory = directory
          it.fileType = fileType
          it.dbConnection = dataStore
          it.includeChangeLogPath = mainChangeLogPath
        }
        val changeLogNode = DefaultMutableTreeNode(changeLogModel)
        for (changeSetTag in changeLogTag.findSubTags("changeSet")) {
          val changeSetNode = DefaultMutableTreeNode(ChangeSetModel(changeSetTag))
          changeSetTag.subTags.filter { it.localName != "comment" && it.localName != "validCheckSum" }.forEach { addChange(changeSetNode, it) }
          // A change set whose changes are all ignored is left out.
          if (changeSetNode.childCount > 0) changeLogNode.add(changeSetNode)
        }
        rootNode.add(changeLogNode)
      }
      rootNode.add(ignoredNode)
    }
  }

  companion object {
    /** The name with the given extension in place of its own, e.g. ("changes.xml", "yaml") gives "changes.yaml". */
    fun withExtension(fileName: String, extension: String): String =
      (if (fileName.contains('.')) fileName.substringBeforeLast('.') else fileName) + "." + extension
  }
}
