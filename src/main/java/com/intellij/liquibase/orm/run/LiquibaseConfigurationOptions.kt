/*
 * Holds the stored settings of a Liquibase run configuration on top of the module-based options.
 * Each value is saved under its OptionTag name.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.configurations.ModuleBasedConfigurationOptions
import com.intellij.liquibase.orm.config.LogLevel
import com.intellij.util.xmlb.annotations.OptionTag

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class LiquibaseConfigurationOptions : ModuleBasedConfigurationOptions() {
  /**
   * The tag names are the keys in saved configurations, so renaming a tag leaves previously saved
   * values unread.
   */
  @get:OptionTag("CHANGELOG")
  var changelogFilePath by string()
  @get:OptionTag("DATA_SOURCE")
  var dataSourceId by string()
  @get:OptionTag("DEFAULT_SCHEMA")
  var defaultSchema by string()
  @get:OptionTag("LIQUIBASE_SCHEMA")
  var liquibaseSchema by string()
  @get:OptionTag("CONTEXT")
  var context by string()
  @get:OptionTag("LABELS")
  var labels by string()
  @get:OptionTag("LOG_LEVEL")
  var logLevel by enum<LogLevel>()
}
