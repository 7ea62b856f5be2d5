package com.intellij.liquibase.orm.db

import com.intellij.database.model.DasModel
import com.intellij.database.psi.DbDataSource
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.model.dbtype.MysqlType
import liquibase.database.AbstractJdbcDatabase
import liquibase.database.DatabaseConnection
import liquibase.database.jvm.JdbcConnection
import liquibase.ext.intellij.database.connection.modelConnection
import liquibase.structure.DatabaseObject

/**
 * A Liquibase database over a data source as the IDE has introspected it: the liquibase.das
 * snapshot generators read its DAS model, so no query reaches the server. Schemas and catalogs
 * follow the database kind (MySQL and MariaDB have catalogs only).
 */
class DasDatabase(private val dataSource: DbDataSource) : AbstractJdbcDatabase() {
  private val properties = DbProperties(DbType.fromJdbcUrl(dataSource.localDataSource.url))
  private val model: DasModel get() = dataSource.model

  init {
    connection = JdbcConnection(modelConnection(URL_PREFIX + dataSource.uniqueId, "DAS model of ${dataSource.name}"))
  }

  fun getDbDataSource(): DbDataSource = dataSource

  fun getDbProperties(): DbProperties = properties

  private val hasSchemas: Boolean get() = properties.type !is MysqlType && properties.type != DbType.MARIA

  override fun getDefaultCatalogName(): String? = model.currentCatalog

  override fun getDefaultSchemaName(): String? = if (hasSchemas) model.currentSchema else model.currentCatalog

  override fun supportsCatalogs(): Boolean = true

  override fun supportsSchemas(): Boolean = hasSchemas

  override fun supportsSequences(): Boolean = properties.type !is MysqlType

  override fun supportsInitiallyDeferrableColumns(): Boolean = false

  override fun supportsTablespaces(): Boolean = false

  override fun isCaseSensitive(): Boolean = false

  /** Objects of the system schemas the introspection lists but does not read. */
  override fun isSystemObject(example: DatabaseObject?): Boolean {
    val schema = example?.schema?.name ?: return super.isSystemObject(example)
    return super.isSystemObject(example) || model.schemas.any { it.isSystem && it.name.equals(schema, ignoreCase = true) }
  }

  override fun getShortName(): String = properties.type.getLiquibaseDbms()

  override fun getDefaultDatabaseProductName(): String = properties.type.presentableName

  override fun isCorrectDatabaseImplementation(conn: DatabaseConnection): Boolean = conn.url.startsWith(URL_PREFIX)

  override fun getDefaultDriver(url: String?): String? = null

  override fun getDefaultPort(): Int? = null

  override fun getPriority(): Int = PRIORITY_DEFAULT

  override fun requiresPassword(): Boolean = false

  override fun requiresUsername(): Boolean = false

  override fun getConnectionCatalogName(): String? = defaultCatalogName

  override fun getConnectionSchemaName(): String? = defaultSchemaName

  /** The kind of database the data source holds. */
  class DbProperties(val type: DbType)

  companion object {
    const val URL_PREFIX = "das?"
  }
}
