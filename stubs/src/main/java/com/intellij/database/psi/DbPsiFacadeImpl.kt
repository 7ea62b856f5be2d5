// Stand-in for the IDE host (database tools): the project's data sources, from <projectDir>/.idea/dataSources.properties
package com.intellij.database.psi

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class DbPsiFacadeImpl(private val project: Project) {
  @Volatile var modificationCount: Long = 0
    private set

  /**
   * Read once, on first use, from a properties file, so later changes to that file go unseen; the
   * IDE's list follows the project's data source settings.
   */
  val dataSources: List<DbDataSource> by lazy {
    val base = Path.of(project.basePath)
    val file = base.resolve(".idea/dataSources.properties")
    val p = Properties()
    if (Files.isRegularFile(file)) Files.newBufferedReader(file).use { p.load(it) }
    p.stringPropertyNames().filter { it.endsWith(".url") }.map { it.removeSuffix(".url") }.sorted().map { n ->
      DbDataSource(LocalDataSource(n, p.getProperty("$n.uuid") ?: n, p.getProperty("$n.url"), p.getProperty("$n.user"),
        p.getProperty("$n.password"), p.getProperty("$n.driver"), base.resolve("lib"))) { modificationCount++ }
    }
  }

  fun findDataSource(id: String): DbDataSource? = dataSources.firstOrNull { it.uniqueId == id } ?: dataSources.firstOrNull { it.name == id }

  fun refreshDataSource(id: String): Boolean = findDataSource(id)?.refresh() != null

  companion object {
    @JvmStatic fun getInstance(project: Project): DbPsiFacadeImpl = project.getService(DbPsiFacadeImpl::class.java)
  }
}
