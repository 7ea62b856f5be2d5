// Stand-in for the IDE host (JPA model): database types with their Liquibase short names
package com.intellij.jpa.jpb.model.core.model.dbtype

open class DbType protected constructor(
  val id: String,
  private val liquibaseDbms: String,
  val presentableName: String,
  private val jdbcPrefixes: List<String>,
  val parent: DbType? = null,
) {
  fun getLiquibaseDbms(): String = liquibaseDbms

  override fun toString() = presentableName

  companion object {
    @JvmField val COMMON_RELATIONAL = DbType("common", "none", "Common relational", emptyList())
    @JvmField val POSTGRES = DbType("postgres", "postgresql", "PostgreSQL", listOf("jdbc:postgresql:"))
    @JvmField val MYSQL: DbType = MysqlType("mysql", "mysql", "MySQL", listOf("jdbc:mysql:"))
    @JvmField val MARIA = DbType("mariadb", "mariadb", "MariaDB", listOf("jdbc:mariadb:"))
    @JvmField val ORACLE = DbType("oracle", "oracle", "Oracle", listOf("jdbc:oracle:"))
    @JvmField val MSSQL = DbType("mssql", "mssql", "Microsoft SQL Server", listOf("jdbc:sqlserver:", "jdbc:jtds:sqlserver:"))
    @JvmField val DB2 = DbType("db2", "db2", "DB2", listOf("jdbc:db2:", "jdbc:as400:"))
    @JvmField val H2 = DbType("h2", "h2", "H2", listOf("jdbc:h2:"))
    @JvmField val HSQL = DbType("hsqldb", "hsqldb", "HSQLDB", listOf("jdbc:hsqldb:"))
    @JvmField val UNKNOWN = DbType("unknown", "unsupported", "Unknown", emptyList())

    private val ALL = listOf(POSTGRES, MYSQL, MARIA, ORACLE, MSSQL, DB2, H2, HSQL, COMMON_RELATIONAL, UNKNOWN)

    @JvmStatic
    fun getUniqueMainTypes(): List<DbType> = ALL.filter { it.parent == null && it !== COMMON_RELATIONAL && it !== UNKNOWN }

    @get:JvmName("uniqueMainTypes")
    val uniqueMainTypes: List<DbType> get() = getUniqueMainTypes()

    @JvmStatic
    fun getMainType(type: DbType): DbType = generateSequence(type) { it.parent }.last()

    @JvmStatic
    fun allTypes(withCommon: Boolean): List<DbType> = if (withCommon) ALL else getUniqueMainTypes()

    @JvmStatic
    fun parse(id: String?, @Suppress("UNUSED_PARAMETER") version: String?): DbType? =
      ALL.firstOrNull { it.id.equals(id, true) } ?: ALL.firstOrNull { it.liquibaseDbms.equals(id, true) }

    @JvmStatic
    fun fromJdbcUrl(url: String?): DbType = url?.let { u -> ALL.firstOrNull { t -> t.jdbcPrefixes.any { u.startsWith(it, true) } } } ?: UNKNOWN
  }
}

open class MysqlType(id: String, liquibaseDbms: String, presentableName: String, jdbcPrefixes: List<String>, parent: DbType? = null) :
  DbType(id, liquibaseDbms, presentableName, jdbcPrefixes, parent)
