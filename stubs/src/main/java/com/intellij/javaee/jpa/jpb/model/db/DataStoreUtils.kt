// Stand-in for the IDE host (JPA model): data-source helpers over the database tools (password, refresh after a change)
package com.intellij.javaee.jpa.jpb.model.db

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.openapi.project.Project

object DataStoreUtils {
  @JvmStatic
  fun getDataSourcePassword(project: Project, dataSource: LocalDataSource, askIfMissing: Boolean): Any? = dataSource.password
}

fun refreshDataSource(project: Project, dataSourceId: String) {
  DbPsiFacadeImpl.getInstance(project).refreshDataSource(dataSourceId)
}
