// Stand-in for the IDE host (database tools): queries over the DAS model of a data source
package com.intellij.database.util

import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import com.intellij.database.model.DasTable
import com.intellij.database.psi.DbDataSource

object DasUtil {
  @JvmStatic fun getSchema(obj: DasObject): String = namespace(obj, false)?.name ?: ""

  @JvmStatic fun getCatalog(obj: DasObject): String = namespace(obj, true)?.name ?: ""

  @JvmStatic fun <T> getSchemaElements(ds: DbDataSource, cls: Class<T>): Iterable<T> =
    ds.model.schemas.flatMap { it.children }.filterIsInstance(cls)

  @JvmStatic fun getTables(ds: DbDataSource): Iterable<DasTable> = getSchemaElements(ds, DasTable::class.java)

  private fun namespace(obj: DasObject, catalog: Boolean): DasNamespace? =
    generateSequence(obj) { it.getDasParent() }.filterIsInstance<DasNamespace>().firstOrNull { it.isCatalog == catalog }
}
