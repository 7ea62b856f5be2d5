// Stand-in for the IDE host (JPA model): data stores the model knows, backed by the IDE's data sources
package com.intellij.jpa.jpb.model.core.model

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType

interface DataStore {
  val id: String
  val name: String
}

class DbProperties(private val type: DbType, val url: String?, val user: String?) {
  fun getType(): DbType = type
}

abstract class AbstractRdbmsStore : DataStore {
  abstract val dbProperties: DbProperties
}

class RdbmsDataStore(override val id: String, override val name: String, url: String?, user: String?) : AbstractRdbmsStore() {
  override val dbProperties = DbProperties(DbType.fromJdbcUrl(url), url, user)
  override fun equals(other: Any?) = other is RdbmsDataStore && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = name
}
