/*
 * Provides an IDE action that runs a Liquibase update for a chosen data source and changelog. On
 * invocation it first checks that the Liquibase library is present. It then resolves the context
 * in a background read action, looks up the matching run configurations, and hands them back on
 * the UI thread to runSettingsOrOfferToChoose. getContextData takes what the event supplies and
 * infers whichever of data source or changelog is missing from the other through the Liquibase
 * project configs. If neither is supplied, it falls back to the project's only data source.
 */
package com.intellij.liquibase.orm.action

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.jpa.jpb.model.action.StructureKeys
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.core.ParentDisposable
import com.intellij.jpa.jpb.model.util.DiffHelper
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsUtils
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.liquibase.orm.util.LiquibaseUpdateContextData
import com.intellij.liquibase.orm.util.getRunConfigurationSettings
import com.intellij.liquibase.orm.util.runSettingsOrOfferToChoose
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.concurrency.AppExecutorUtil

class LiquibaseUpdateAction : LiquibaseAction() {
  override fun customUpdate(e: AnActionEvent, project: Project) {
    val isLiquibaseSupported: Boolean = LiquibaseHelper.getInstance(project).isLiquibaseSupported(project, false)
    // In the database view popup the action also needs a selected relational data store; elsewhere
    // Liquibase support alone decides.
    if (isActionInPlace(e, "DatabaseViewPopup")) {
      e.presentation.setEnabledAndVisible(isLiquibaseSupported && EventDataProviderEP.AGGREGATOR_NOT_DEFAULT.getRdbmsDataStore(e) != null)
      return
    }
    e.presentation.setEnabledAndVisible(isLiquibaseSupported)
  }

  /**
   * Does nothing here; customUpdate sets enablement and visibility.
   */
  override fun liquibaseActionUpdate(e: AnActionEvent, project: Project) {}

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Lets customUpdate run its support check off the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun doActionPerformed(e: AnActionEvent, project: Project) {
    // Without the library there is nothing to run, so the user is warned before any background
    // work is scheduled.
    if (!DiffHelper.hasLiquibaseLibrary(project)) {
      Messages.showWarningDialog(project, LiquibaseResourceBundle.message("liquibase.library.not.found.description"), LiquibaseResourceBundle.message("liquibase.library.not.found"))
      return
    }
    // Context resolution touches PSI and indexes, so it runs as a non-blocking read in smart mode.
    // coalesceBy merges repeated invocations, and expireWith drops the work when the project is
    // disposed.
    ReadAction
      .nonBlocking<List<RunnerAndConfigurationSettings>> { getRunConfigurationSettings(project, getContextData(project, e)) }
      .coalesceBy(this)
      .expireWith(ParentDisposable.getInstance(project))
      .inSmartMode(project)
      .finishOnUiThread(ModalityState.current()) { runSettingsForProject(project, it) }
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  /**
   * Resolves the data source and the changelog to update, inferring whichever is missing from the other.
   */
  private fun getContextData(project: Project, e: AnActionEvent): LiquibaseUpdateContextData {
    // Either value may start as null; each block below fills in a missing piece only when exactly
    // one candidate exists.
    var dataStoreId = EventDataProviderEP.AGGREGATOR_NOT_DEFAULT.getRdbmsDataStore(e)?.id
    var changeLogFile = getLiquibaseChangeLogFile(e, project)
    var customConfigs: LiquibaseProjectConfigs? = null
    // Only the changelog is known: keep the data sources whose configured root changelog resolves
    // to this same file.
    if (changeLogFile != null && dataStoreId == null) {
      val dataSourcesIds = mutableSetOf<Pair<String, LiquibaseProjectConfigs>>()
      changeLogFile.module()?.let {
        LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(it)
          ?.forEach { (dataSourceId: String, configs: LiquibaseProjectConfigs) ->
            val rootChangeLogFile =
              LiquibaseManager.getInstance(project).getSpringChangeLogFile(configs.rootChangelogPath, changeLogFile.module())
            if (rootChangeLogFile != null && rootChangeLogFile == changeLogFile.virtualFile) {
              dataSourcesIds.add(dataSourceId to configs)
            }
          }
      }
      // Zero or several matches leave the data source unset rather than picking one.
      if (dataSourcesIds.size == 1) {
        dataStoreId = dataSourcesIds.first().first
        customConfigs = dataSourcesIds.first().second
      }
    }
    // Only the data source is known: scan every module for configs bound to that id.
    if (dataStoreId != null && changeLogFile == null) {
      val changeLogFiles = mutableListOf<Pair<PsiFile, LiquibaseProjectConfigs>>()
      for (module in project.modules) {
        for ((dataSourceId, configs) in LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(module)) {
          if (dataStoreId == dataSourceId) {
            // substringAfter returns the path unchanged when it has no "classpath:" prefix.
            val changeLogVirtualFile = LiquibaseManager.getInstance(project)
              .getSpringChangeLogFile(configs.rootChangelogPath.substringAfter("classpath:"), module)
            val file = changeLogVirtualFile?.let { PsiManager.getInstance(project).findFile(it) }
            file?.let { changeLogFiles.add(it to configs) }
          }
        }
      }
      // For example, two modules pointing the same data source at different changelogs give size
      // 2, so the changelog stays null.
      if (changeLogFiles.size == 1) {
        changeLogFile = changeLogFiles.first().first
        customConfigs = changeLogFiles.first().second
      }
    }
    // Nothing is known: use the single project data source if there is exactly one; with two or
    // more, takeIf yields null and dataStoreId stays null.
    if (dataStoreId == null && changeLogFile == null) {
      val dataSourceList = DbPsiFacadeImpl
        .getInstance(project)
        .dataSources
        .takeIf { it.size == 1 }
      dataStoreId = dataSourceList?.firstOrNull()?.let { DataSourceFun.getLocalDataSource(it) }?.uniqueId
    }
    return LiquibaseUpdateContextData(dataStoreId, changeLogFile, customConfigs)
  }

  private fun getLiquibaseChangeLogFile(e: AnActionEvent, project: Project): PsiFile? {
    // The file from the data context is preferred; otherwise the file open in the editor is used.
    val psiFile = CommonDataKeys.PSI_FILE.getData(e.dataContext) ?: CommonDataKeys.EDITOR.getData(e.dataContext)
    ?.let { PsiUtilBase.getPsiFileInEditor(it, project) }
    // A file that is itself a changelog is used directly.
    if (LiquibaseConstant.isLiquibaseChangeLog(psiFile)) {
      return psiFile
    }
    // Otherwise changelogs are found via the Spring property of the ORM unit's module, which may
    // be null; only a single result is accepted.
    val changeLogFiles = LiquibaseManager.getInstance(project).findMainChangeLogFilesBySpringProperty(StructureKeys.ORM_UNIT.getData(e.dataContext)?.module)
    return changeLogFiles.singleOrNull()?.let { PsiManager.getInstance(project).findFile(it) }
  }

  private fun runSettingsForProject(project: Project, allConfigs: List<RunnerAndConfigurationSettings>) {
    runSettingsOrOfferToChoose(project, allConfigs)
  }

  companion object {
    /**
     * Identifier under which this action is registered and looked up.
     */
    const val ID: String = "RunLiquibaseUpdate"
  }
}
