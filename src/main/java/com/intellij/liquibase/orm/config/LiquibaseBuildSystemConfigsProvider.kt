/*
 * Builds Liquibase project settings from the module's liquibase-maven-plugin configuration. It
 * looks up that plugin among the module's build-system plugins and requires a String url. It fills
 * in the changelog file and table name with defaults when they are missing and returns one entry
 * keyed by a null data source id.
 */
package com.intellij.liquibase.orm.config

import com.intellij.jpa.jpb.model.core.es.ExternalSystemInfo
import com.intellij.jpa.jpb.model.core.es.PluginInfo
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsProviderEP
import com.intellij.openapi.module.Module

class LiquibaseBuildSystemConfigsProvider : LiquibaseProjectConfigsProviderEP {
    override fun getAssociatedDataSourceIds(module: Module): List<Pair<String?, LiquibaseProjectConfigs>> {
        val liquibaseMavenPlugin: PluginInfo = ExternalSystemInfo.getPlugins(module, true).find {
            it.artifact == "liquibase-maven-plugin"
        } ?: return emptyList()

        // The safe cast treats a non-String url the same as a missing one, so either case produces
        // an empty list.
        val url = liquibaseMavenPlugin.configs["url"] as? String ?: return emptyList()
        val changeLogFile = liquibaseMavenPlugin.configs["changeLogFile"] as? String ?: "classpath:db/changelog/db.changelog-master.xml"
        val databaseChangeLogTableName = liquibaseMavenPlugin.configs["databaseChangeLogTableName"] as? String ?: "DATABASECHANGELOG"
        val defaultSchemaName = liquibaseMavenPlugin.configs["defaultSchemaName"] as? String
        val changelogSchemaName = liquibaseMavenPlugin.configs["changelogSchemaName"] as? String

        // Only the url and the changelog file and table name are guaranteed to be non-null here;
        // the two schema names are passed through as null when they are missing or not Strings.
        return listOf(
            null to LiquibaseProjectConfigs(
                null,
                true,
                true,
                url,
                changeLogFile,
                databaseChangeLogTableName,
                defaultSchemaName,
                changelogSchemaName
            )
        )
    }
}
