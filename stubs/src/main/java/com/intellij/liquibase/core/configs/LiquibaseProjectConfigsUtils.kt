// Stand-in for the IDE host (Liquibase core plug-in): finds a module's Liquibase settings and the data sources they point at
package com.intellij.liquibase.core.configs

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.Properties
import org.jetbrains.jps.model.java.JavaResourceRootType

object LiquibaseProjectConfigsUtils {
  private val SPRING_FILE = Regex("application(?:-([\\w.-]+))?\\.properties")

  @JvmStatic fun getAssociatedDataSourceIds(module: Module): List<Pair<String, LiquibaseProjectConfigs>> {
    val spring = ModuleRootManager.getInstance(module).getSourceRoots(JavaResourceRootType.RESOURCE).flatMap { root ->
      root.children.mapNotNull { f -> SPRING_FILE.matchEntire(f.name)?.let { readSpring(f, it.groupValues[1].ifEmpty { null }) } }
    }
    val provided = LiquibaseProjectConfigsProviderEP.EP_NAME.extensionList.flatMap { it.getAssociatedDataSourceIds(module) }
    val facade = DbPsiFacadeImpl.getInstance(module.project)
    return (spring.map { null to it } + provided).mapNotNull { (id, configs) ->
      val dsId = id ?: configs.url?.trim()?.let { url -> facade.dataSources.firstOrNull { it.localDataSource.url?.trim() == url }?.uniqueId }
      dsId?.let { it to configs }
    }.distinct()
  }

  @JvmStatic fun readLiquibaseProperties(file: PropertiesFile): LiquibaseProjectConfigs {
    val p = Properties().apply { load(file.text.reader()) }
    fun get(vararg keys: String) = keys.firstNotNullOfOrNull { p.getProperty(it)?.trim()?.ifEmpty { null } }
    return LiquibaseProjectConfigs(null, true, true, get("url", "liquibase.command.url"),
      get("changeLogFile", "changelog-file", "liquibase.command.changelogFile") ?: "", get("databaseChangeLogTableName") ?: "DATABASECHANGELOG",
      get("defaultSchemaName", "liquibase.command.defaultSchemaName"), get("liquibaseSchemaName", "liquibase.command.liquibaseSchemaName"))
  }

  private fun readSpring(f: VirtualFile, profile: String?): LiquibaseProjectConfigs? {
    val p = Properties().apply { f.inputStream.use { load(it) } }
    val url = p.getProperty("spring.liquibase.url") ?: p.getProperty("spring.datasource.url") ?: return null
    val changeLog = p.getProperty("spring.liquibase.change-log")
    if (changeLog == null && profile != null) return null
    return LiquibaseProjectConfigs(profile, p.getProperty("spring.liquibase.enabled") != "false", changeLog != null, url.trim(),
      changeLog?.trim() ?: "classpath:/db/changelog/db.changelog-master.yaml", p.getProperty("spring.liquibase.database-change-log-table") ?: "DATABASECHANGELOG",
      p.getProperty("spring.liquibase.default-schema"), p.getProperty("spring.liquibase.liquibase-schema"))
  }
}
