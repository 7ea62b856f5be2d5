// Stand-in for the IDE host (JPA model): the data stores the JPA model knows: one per IDE data source
package com.intellij.jpa.jpb.model.backend.ds

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.RdbmsDataStore
import com.intellij.openapi.project.Project

class DataSourceLoader(val project: Project) {
  fun getCustomDataStores(): List<DataStore> = DbPsiFacadeImpl.getInstance(project).dataSources.map {
    RdbmsDataStore(it.uniqueId, it.name, it.localDataSource.url, it.localDataSource.username)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DataSourceLoader = project.getService(DataSourceLoader::class.java)
  }
}
