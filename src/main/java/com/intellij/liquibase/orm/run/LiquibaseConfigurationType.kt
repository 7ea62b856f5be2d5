/*
 * Registers the Liquibase run configuration type. Its display name and description come from the
 * same resource key. It exposes a single factory, created once per type instance and returned on
 * every getConfigurationFactories call.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.icons.AllIcons
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle

import javax.swing.Icon

class LiquibaseConfigurationType : ConfigurationType {
  /**
   * The factory receives this instance as its type, which links it back to this configuration
   * type.
   */
  private val configurationFactory = LiquibaseConfigurationFactory(this)

  override fun getDisplayName(): String {
    return LiquibaseResourceBundle.message("liquibase")
  }

  override fun getConfigurationTypeDescription(): String {
    return LiquibaseResourceBundle.message("liquibase")
  }

  override fun getIcon(): Icon {
    return AllIcons.Providers.Liquibase
  }

  override fun getId(): String {
    return "LiquibaseConfigurationType"
  }

  override fun getConfigurationFactories(): Array<ConfigurationFactory> {
    return arrayOf(configurationFactory)
  }
}
