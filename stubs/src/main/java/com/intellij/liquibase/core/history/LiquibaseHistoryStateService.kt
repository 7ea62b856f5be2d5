// Stand-in for the IDE host (Liquibase core plug-in): which changesets ran, read from the DATABASECHANGELOG tables of the project's data sources
package com.intellij.liquibase.core.history

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.database.util.DasUtil
import com.intellij.openapi.project.Project

class LiquibaseHistoryStateService(private val project: Project) {
  class ChangeSetState(val execType: String?) {
    val isSuccess: Boolean get() = execType in setOf("EXECUTED", "RERAN", "MARK_RAN")
    val isFailure: Boolean get() = execType == "FAILED"
  }

  private val cache = HashMap<String, ChangeSetState>()
  private var cacheStamp = -1L

  @Synchronized fun reset() = cache.clear()

  @Synchronized fun getChangeSetState(changeSetId: String): ChangeSetState {
    val facade = DbPsiFacadeImpl.getInstance(project)
    if (cacheStamp != facade.modificationCount) { cache.clear(); cacheStamp = facade.modificationCount }
    return cache.getOrPut(changeSetId) { ChangeSetState(read(facade, changeSetId)) }
  }

  private fun read(facade: DbPsiFacadeImpl, changeSetId: String): String? {
    val path = changeSetId.substringBefore("::")
    val author = changeSetId.substringAfterLast("::")
    val id = changeSetId.removePrefix("$path::").removeSuffix("::$author")
    for (ds in facade.dataSources) {
      val tables = DasUtil.getTables(ds).filter { !it.isView && it.name.equals("databasechangelog", true) }
      if (tables.isEmpty()) continue
      val found = runCatching {
        ds.localDataSource.connect().use { c ->
          val q = c.metaData.identifierQuoteString.trim()
          tables.firstNotNullOfOrNull { t ->
            c.prepareStatement("select FILENAME, EXECTYPE from $q${t.schema.name}$q.$q${t.name}$q where ID = ? and AUTHOR = ? order by ORDEREXECUTED desc").use { st ->
              st.setString(1, id)
              st.setString(2, author)
              st.executeQuery().use { rs ->
                generateSequence { if (rs.next()) rs.getString(1) to rs.getString(2) else null }.toList()
                  .firstOrNull { (file, _) -> file.removePrefix("classpath:").trimStart('/').let { path == it || path.endsWith("/$it") } }?.second
              }
            }
          }
        }
      }.getOrNull()
      if (found != null) return found
    }
    return null
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LiquibaseHistoryStateService = project.getService(LiquibaseHistoryStateService::class.java)
  }
}
