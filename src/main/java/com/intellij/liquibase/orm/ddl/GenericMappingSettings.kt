/*
 * Supplies type rules for databases without settings of their own. The type and JDBC code mappings
 * come from LiquibaseTypes, the synonym table is normalised by createSynonymMap, and default
 * values are derived from the mapping keys. Type comparison looks only at base names, leaving
 * sizes to precisionChanged and lengthChanged.
 */
package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.openapi.project.Project

/**
 * Type rules of the databases without settings of their own (PostgreSQL, MariaDB, MySQL, H2, ...):
 * Liquibase's database-independent types, and the names these databases report for them as
 * synonyms (PostgreSQL's int8 for BIGINT, MariaDB's BIT for BOOLEAN, ...).
 */
class GenericMappingSettings(override val project: Project) : DbMappingSettings {
  private val liquibaseTypes = LiquibaseTypes(project)
  override val mappingTypes: Map<BasicDatatype, String> = liquibaseTypes.DATABASE_INDEPENDENT_TYPES
  override val jdbcTypeCodeMappings: Map<HibernateSqlType, String> = liquibaseTypes.JDBC_TYPE_CODE_TYPES
  /**
   * After normalising, names shared by entries collect all their keys: "int2" lists both
   * "smallint" and "tinyint", and "tinyint" lists "int2", "smallint" and "boolean".
   */
  override val sqlSynonymTypes: Map<String, Collection<String>> = createSynonymMap(project, mapOf(
    "BIGINT" to listOf("int8", "bigserial", "serial8"),
    "INT" to listOf("integer", "int4", "serial", "serial4", "mediumint"),
    "SMALLINT" to listOf("int2", "smallserial"),
    "TINYINT" to listOf("int2", "smallint"),
    "BOOLEAN" to listOf("bool", "bit", "tinyint"),
    "FLOAT" to listOf("float4", "real"),
    "DOUBLE" to listOf("float8", "double precision"),
    "DECIMAL" to listOf("numeric", "dec"),
    "VARCHAR" to listOf("character varying", "nvarchar", "varchar2"),
    "CHAR" to listOf("bpchar", "character", "nchar"),
    "DATETIME" to listOf("timestamp", "timestamp without time zone"),
    "TIMESTAMP" to listOf("timestamp without time zone", "datetime"),
    "TIME" to listOf("time without time zone"),
    "BLOB" to listOf("bytea", "longblob", "mediumblob", "varbinary"),
    "CLOB" to listOf("text", "longtext", "mediumtext"),
    "UUID" to listOf("char", "uuid"),
  ))
  /**
   * The first matching branch wins, checked in the order shown. The numeric check takes the mapped
   * SQL type up to "(", so "DECIMAL(19, 2)" is tested as "DECIMAL" and gets "0". Types that match
   * no branch get no default value.
   */
  override val defaultValues: Map<BasicDatatype, String> = LinkedHashMap<BasicDatatype, String>().apply {
    mappingTypes.keys.forEach { type ->
      when {
        type.isSame(BasicDatatype.Boolean) -> put(type, "false")
        type.isSame(BasicDatatype.String) -> put(type, "''")
        type in DATE_TYPES -> put(type, "current_date")
        type in DATETIME_TYPES -> put(type, "current_timestamp")
        type in TIME_TYPES -> put(type, "current_time")
        mappingTypes[type]!!.substringBefore('(') in NUMERIC_TYPES -> put(type, "0")
      }
    }
  }

  /**
   * A size given on the attribute only counts when it differs: null on the attribute is never a
   * change, while 10 against a database size of null is.
   */
  override fun precisionChanged(attributeColumnSize: Int?, dbColumnSizeInt: Int?, attributeSqlType: String, dbSqlType: String): Boolean =
    attributeColumnSize != null && attributeColumnSize != dbColumnSizeInt

  /**
   * Sizes are cut off first, so "VARCHAR(255)" against "character varying(100)" compares "VARCHAR"
   * with "character varying", which are synonyms, and gives no type change.
   */
  override fun typeChanged(datatype: Datatype, attrMappedSqlType: String, dbType: String, oldLength: Int): Boolean =
    !isConvertibleType(attrMappedSqlType.substringBefore('('), dbType.substringBefore('('))

  companion object {
    // Upper case, so a mapping spelt in lower case gets no numeric default.
    private val NUMERIC_TYPES = setOf("TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT", "DOUBLE", "DECIMAL")
  }
}
