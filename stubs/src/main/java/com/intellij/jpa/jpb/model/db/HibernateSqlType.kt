// Stand-in for the IDE host (JPA model): Hibernate SQL type codes an attribute may name with @JdbcTypeCode
package com.intellij.jpa.jpb.model.db

enum class HibernateSqlType {
  BIT, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, REAL, DOUBLE, NUMERIC, DECIMAL, CHAR, VARCHAR, LONGVARCHAR, DATE, TIME, TIMESTAMP,
  BINARY, VARBINARY, LONGVARBINARY, BOOLEAN, NCHAR, NVARCHAR, LONGNVARCHAR, LONG32NVARCHAR, CLOB, BLOB, NCLOB, JSON, UUID, INET,
  GEOMETRY, GEOGRAPHY, POINT;

  companion object {
    @JvmStatic
    fun parse(name: String?): HibernateSqlType? = entries.firstOrNull { it.name.equals(name?.substringAfterLast('.'), true) }
  }
}
