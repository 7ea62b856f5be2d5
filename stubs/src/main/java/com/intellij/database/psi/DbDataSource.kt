// Stand-in for the IDE host (database tools): a data source of the project with its DAS model, read on first use and on refresh
package com.intellij.database.psi

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DasIntrospector
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.DasModel

class DbDataSource(val localDataSource: LocalDataSource, private val onRefresh: () -> Unit = {}) {
  val name: String get() = localDataSource.name
  val uniqueId: String get() = localDataSource.uniqueId
  val dbms: Dbms get() = localDataSource.dbms
  @Volatile private var loaded: DasModel? = null

  val model: DasModel get() = loaded ?: synchronized(this) { loaded ?: DasIntrospector.introspect(localDataSource).also { loaded = it } }

  fun refresh(): DasModel = DasIntrospector.introspect(localDataSource).also { synchronized(this) { loaded = it }; onRefresh() }

  override fun toString() = name
}
