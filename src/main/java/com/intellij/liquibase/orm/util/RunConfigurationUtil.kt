/*
 * Finds or creates Liquibase run configurations for a changelog and data source, then runs one or
 * lets the user choose. getRunConfigurationSettings first collects existing Liquibase
 * configurations that match the context. If none match, it creates a new one under a free name. It
 * then fills the still-empty options of the first result from the context.
 * runSettingsOrOfferToChoose takes that list and either executes the single entry or opens the
 * run-configuration dialog.
 */
package com.intellij.liquibase.orm.util

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.EditConfigurationsDialog
import com.intellij.execution.impl.ProjectRunConfigurationConfigurable
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.orm.run.LiquibaseConfigurationType
import com.intellij.liquibase.orm.run.LiquibaseRunConfiguration
import com.intellij.openapi.project.Project

fun getRunConfigurationSettings(project: Project, contextData: LiquibaseUpdateContextData): List<RunnerAndConfigurationSettings> {
  val configurationType = ConfigurationTypeUtil.findConfigurationType(LiquibaseConfigurationType::class.java)
  val changeLogPath = contextData.changeLogFile?.virtualFile?.path
  val runManager = RunManager.getInstance(project)
  val settings = arrayListOf<RunnerAndConfigurationSettings>()
  // When neither a changelog path nor a data source id is known, matching is skipped and a new
  // configuration is always created.
  if (changeLogPath != null || contextData.dataSourceId != null) {
    runManager.allSettings.forEach { configurationSettings ->
      if (configurationSettings.type == configurationType) {
        val options = (configurationSettings.configuration as LiquibaseRunConfiguration).myOptions
        // A candidate must have both options set, and each known context value must equal its
        // option, while a null context value matches anything; e.g. changelog "/a.xml" with no
        // data source id accepts every configuration for "/a.xml" that has some data source.
        if (options.changelogFilePath != null && options.dataSourceId != null &&
          (changeLogPath == null || options.changelogFilePath == changeLogPath) &&
          (contextData.dataSourceId == null || options.dataSourceId == contextData.dataSourceId)) {
          settings.add(configurationSettings)
        }
      }
    }
  }
  if (settings.isEmpty()) {
    // Tries "Liquibase Update", "Liquibase Update 1" and so on up to 100, keeping the first name
    // not already used by this configuration type.
    for (i in 0..100) {
      // A profile "dev" gives names such as "Liquibase Update [dev] 2".
      val profileSuffix = contextData.liquibaseProjectConfigs?.profile?.let { " [$it]" } ?: ""
      val name = "Liquibase Update" + profileSuffix + (if (i == 0) "" else " $i")
      if (runManager.findConfigurationByTypeAndName(configurationType, name) == null) {
        settings.add(runManager.createConfiguration(name, configurationType.configurationFactories.single()))
        // The new configuration is registered with the run manager only when both changelog and
        // data source are known; otherwise it is returned without being added.
        if (changeLogPath != null && contextData.dataSourceId != null) {
          runManager.addConfiguration(settings[0])
        }
        break
      }
    }
  }
  if (changeLogPath != null && contextData.dataSourceId != null) {
    runManager.selectedConfiguration = settings[0]
  }
  // Each option is filled from the context only while still null, so values already set on an
  // existing configuration are kept.
  with((settings[0].configuration as LiquibaseRunConfiguration).myOptions) {
    changelogFilePath = changelogFilePath ?: changeLogPath
    dataSourceId = dataSourceId ?: contextData.dataSourceId
    defaultSchema = defaultSchema ?: contextData.liquibaseProjectConfigs?.defaultSchema
    liquibaseSchema = liquibaseSchema ?: contextData.liquibaseProjectConfigs?.liquibaseSchema
    module = module ?: contextData.changeLogFile?.module?.name
  }
  return settings
}

/**
 * An empty list does nothing; a single entry runs with the default executor; several open the edit
 * dialog with the first preselected.
 */
fun runSettingsOrOfferToChoose(project: Project, settings: List<RunnerAndConfigurationSettings>) {
  if (settings.isEmpty()) {
    return
  }
  if (settings.size == 1) {
    ProgramRunnerUtil.executeConfiguration(settings.first(), DefaultRunExecutor.getRunExecutorInstance())
  } else {
    EditConfigurationsDialog(project, object : ProjectRunConfigurationConfigurable(project) {
      override fun getInitialSelectedConfiguration() = settings[0]
    }, null).show()
  }
}
