// Stand-in for the IDE host (database tools): the database kinds, told apart by the JDBC URL
package com.intellij.database

/**
 * The IDE knows more kinds, such as REDSHIFT; fromUrl maps any unlisted URL to UNKNOWN.
 */
enum class Dbms(private val urlPrefix: String?) {
  H2("jdbc:h2:"), HSQL("jdbc:hsqldb:"), POSTGRES("jdbc:postgresql:"), MYSQL("jdbc:mysql:"), MARIA("jdbc:mariadb:"),
  MSSQL("jdbc:sqlserver:"), MSSQL_LOCALDB(null), AZURE(null), ORACLE("jdbc:oracle:"), DB2("jdbc:db2:"), DB2_IS("jdbc:as400:"),
  DERBY("jdbc:derby:"), SQLITE("jdbc:sqlite:"), UNKNOWN(null);

  fun `in`(group: Set<Dbms>): Boolean = this in group

  companion object {
    @JvmField val DB2_LIKE: Set<Dbms> = setOf(DB2, DB2_IS)

    @JvmStatic fun fromUrl(url: String?): Dbms {
      val u = url?.lowercase() ?: return UNKNOWN
      return when {
        u.startsWith("jdbc:sqlserver:") && "(localdb)" in u -> MSSQL_LOCALDB
        u.startsWith("jdbc:sqlserver:") && ".database.windows.net" in u -> AZURE
        else -> entries.firstOrNull { it.urlPrefix != null && u.startsWith(it.urlPrefix) } ?: UNKNOWN
      }
    }
  }
}
