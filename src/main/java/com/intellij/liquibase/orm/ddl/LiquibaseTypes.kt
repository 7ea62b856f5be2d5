package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.openapi.project.Project

/**
 * The database-independent Liquibase types of Java types and of JDBC type codes, which the
 * settings of each database type start from.
 */
@Suppress("PropertyName")
class LiquibaseTypes(val project: Project) {
  val DATABASE_INDEPENDENT_TYPES: Map<BasicDatatype, String> = LinkedHashMap<BasicDatatype, String>().apply {
    BasicDatatype.values().forEach { type -> TYPES_BY_CLASS[type.fqn]?.let { put(type, it) } }
    DATE_TYPES.forEach { put(it, "DATE") }
    DATETIME_TYPES.forEach { put(it, "DATETIME") }
    TIME_TYPES.forEach { put(it, "TIME") }
  }

  /** JDBC type codes keep their own names, except the long types; a database lacking a type replaces it. */
  val JDBC_TYPE_CODE_TYPES: Map<HibernateSqlType, String> = HibernateSqlType.entries.associateWith { it.name } + mapOf(
    HibernateSqlType.INTEGER to "INT",
    HibernateSqlType.LONGVARCHAR to "CLOB",
    HibernateSqlType.LONGNVARCHAR to "NCLOB",
    HibernateSqlType.LONG32NVARCHAR to "NCLOB",
    HibernateSqlType.LONGVARBINARY to "BLOB",
  )

  companion object {
    private val TYPES_BY_CLASS = mapOf(
      "java.lang.String" to "VARCHAR(255)",
      "java.lang.Character" to "CHAR(1)", "char" to "CHAR(1)",
      "java.lang.Boolean" to "BOOLEAN", "boolean" to "BOOLEAN",
      "java.lang.Byte" to "TINYINT", "byte" to "TINYINT",
      "java.lang.Short" to "SMALLINT", "short" to "SMALLINT",
      "java.lang.Integer" to "INT", "int" to "INT",
      "java.lang.Long" to "BIGINT", "long" to "BIGINT",
      "java.math.BigInteger" to "BIGINT",
      "java.lang.Float" to "FLOAT", "float" to "FLOAT",
      "java.lang.Double" to "DOUBLE", "double" to "DOUBLE",
      "java.math.BigDecimal" to "DECIMAL(19, 2)",
      "byte[]" to "BLOB", "java.lang.Byte[]" to "BLOB",
      "java.util.UUID" to "UUID",
    )

    private val CLOB_TYPES = setOf("clob", "nclob", "dbclob", "text", "ntext", "tinytext", "mediumtext", "longtext", "long varchar")

    /** Whether an SQL type (parameters ignored) holds large text. */
    fun isClobType(sqlType: String): Boolean = sqlType.substringBefore('(').trim().lowercase() in CLOB_TYPES
  }
}
