// Stand-in for the IDE host (Liquibase core plug-in): the Liquibase settings a project gives (Spring properties, liquibase.properties, build plug-ins)
package com.intellij.liquibase.core.configs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module

data class LiquibaseProjectConfigs(
  val profile: String?, val enabled: Boolean, val explicit: Boolean, val url: String?, val rootChangelogPath: String,
  val changeLogTable: String, val defaultSchema: String?, val liquibaseSchema: String?,
)

interface LiquibaseProjectConfigsProviderEP {
  fun getAssociatedDataSourceIds(module: Module): List<Pair<String?, LiquibaseProjectConfigs>>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LiquibaseProjectConfigsProviderEP>("com.intellij.liquibase.core.projectConfigsProvider")
  }
}
