// Stand-in for the IDE host (JPA model): finds the data store an action was invoked on (a data source selected in the database view)
package com.intellij.jpa.jpb.model.action.creation

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.jpa.jpb.model.core.model.RdbmsDataStore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys

open class EventDataProviderEP {
  open fun getRdbmsDataStore(e: AnActionEvent): RdbmsDataStore? {
    val ctx = e.dataContext
    val candidates = listOf(ctx.getData(PlatformCoreDataKeys.SELECTED_ITEM), ctx.getData(PlatformCoreDataKeys.SELECTED_ITEMS)?.firstOrNull(),
      ctx.getData(CommonDataKeys.PSI_ELEMENT.name))
    return candidates.firstNotNullOfOrNull { o ->
      when (o) {
        is DbDataSource -> o.localDataSource
        is LocalDataSource -> o
        else -> null
      }
    }?.let { RdbmsDataStore(it.uniqueId, it.name, it.url, it.username) }
  }

  companion object {
    @JvmField
    val AGGREGATOR_NOT_DEFAULT = EventDataProviderEP()
  }
}
