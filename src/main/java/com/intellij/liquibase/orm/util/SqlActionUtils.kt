/*
 * Helpers for SQL-related actions: deciding action visibility, choosing a starting database type,
 * spotting database console editors and recognising Liquibase nodes in the structure view. Each
 * function reads IDE state independently, and none depends on another.
 */
package com.intellij.liquibase.orm.util

import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.jpa.jpb.model.config.JpaBuddyIdeaProjectConfig
import com.intellij.jpa.jpb.model.core.model.AbstractRdbmsStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.util.ActionUtils
import com.intellij.jpa.jpb.model.util.FileTypeUtil
import com.intellij.jpa.jpb.model.util.JpaUtils
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.orm.provider.LiquibaseProjectRoot
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiUtilBase

object SqlActionUtils {

  /**
   * The later checks apply only in the Ultimate edition; elsewhere the action is always visible.
   */
  fun isVisibleUltimateSqlAction(e: AnActionEvent): Boolean {
    if (!JpaUtils.isUltimate()) {
      return true
    }

    val project = e.project
    if (project == null || project.isDisposed || DumbService.isDumb(project)) {
      return false
    }

    val editor = CommonDataKeys.EDITOR.getData(e.dataContext) ?: return false
    val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return false

    // Requires a writable, valid SQL file in a JPA project whose database type SqlFileHelper can
    // determine.
    return FileTypeUtil.isSqlFile(psiFile) && psiFile.isWritable && psiFile.isValid && JpaUtils.isJpaProject(project, psiFile.module)
        && SqlFileHelper.getDbType(psiFile) != null
  }

  /**
   * Prefers the type last chosen in the DDL action, looked up by id among the main types.
   */
  fun getInitDbType(project: Project): DbType? {
    val lastSelectedDbTypeId = JpaBuddyIdeaProjectConfig.getInstance(project).ddlActionDbTypeId
    DbType.uniqueMainTypes.find { it.id == lastSelectedDbTypeId }?.let {
      return it
    }
    // Otherwise takes the main type of the first custom RDBMS data store, or null when there is
    // none.
    return DataSourceLoader.getInstance(project).getCustomDataStores()
             .filterIsInstance<AbstractRdbmsStore>()
             .flatMap { listOf(DbType.getMainType(it.dbProperties.getType())) }
             .distinct()
             .firstOrNull()
  }

  fun isCurrentEditorDbConsole(project: Project): Boolean {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return false
    val file = editor.virtualFile
    val parentDir = file?.parent?.parent

    // Matches files two levels below a "db" directory inside "consoles", e.g.
    // consoles/db/<id>/console.sql.
    if (parentDir != null && parentDir.name == "db" && parentDir.parent?.name == "consoles") {
      return true
    }
    return false
  }

  /**
   * True when ActionUtils finds a LiquibaseProjectRoot logical model for the node.
   */
  fun isLiquibaseStructureNode(structureNode: NodeDescriptor<*>): Boolean =
    ActionUtils.findStructureNodeLogicalModelByType(structureNode, LiquibaseProjectRoot::class.java) != null

}
