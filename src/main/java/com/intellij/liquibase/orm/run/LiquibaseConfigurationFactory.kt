/*
 * Creates the "Liquibase Update" run configurations for LiquibaseConfigurationType. It is offered
 * only in projects where LiquibaseHelper reports Liquibase support, and its templates stay
 * editable in dumb mode.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.openapi.project.Project

class LiquibaseConfigurationFactory(override val type: LiquibaseConfigurationType) : ConfigurationFactory(type) {

  /**
   * The factory id is used when saved run configurations are matched back to this factory, so
   * changing it can orphan existing ones.
   */
  override fun getId(): String {
    return "Liquibase Update"
  }

  override fun isApplicable(project: Project): Boolean = LiquibaseHelper.getInstance(project).isLiquibaseSupported(project, false)

  override fun createTemplateConfiguration(project: Project): RunConfiguration {
    return LiquibaseRunConfiguration(project, this, "Liquibase Update")
  }

  override fun isEditableInDumbMode(): Boolean {
    return true
  }


}
