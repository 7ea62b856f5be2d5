// Stand-in for the IDE host (database tools): data source helpers
package com.intellij.database.dataSource

import com.intellij.database.psi.DbDataSource

object DataSourceFun {
  @JvmStatic fun getLocalDataSource(dataSource: DbDataSource): LocalDataSource? = dataSource.localDataSource
}
