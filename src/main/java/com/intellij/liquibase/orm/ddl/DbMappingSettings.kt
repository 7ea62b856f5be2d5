package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.openapi.project.Project

/**
 * Type mapping and type comparison rules of one database type.
 */
interface DbMappingSettings {
  val project: Project
  val mappingTypes: Map<BasicDatatype, String>
  val jdbcTypeCodeMappings: Map<HibernateSqlType, String>

  /** Lower-case SQL type name to its lower-case synonyms, both ways (see [createSynonymMap]). */
  val sqlSynonymTypes: Map<String, Collection<String>>
  val defaultValues: Map<BasicDatatype, String>

  fun precisionChanged(attributeColumnSize: Int?, dbColumnSizeInt: Int?, attributeSqlType: String, dbSqlType: String): Boolean

  fun typeChanged(datatype: Datatype, attrMappedSqlType: String, dbType: String, oldLength: Int): Boolean

  /** A length given on one side only, or two different lengths, is a change. */
  fun lengthChanged(attrSqlType: String, dbSqlType: String, attrColumnSize: Int?, dbColumnSize: Int?): Boolean =
    attrColumnSize != dbColumnSize

  /**
   * Whether a column of one type holds the other as is: the same name or synonyms, ignoring case.
   * Types are compared whole, so "varchar(100)" and "varchar(255)" are not convertible.
   */
  fun isConvertibleType(type1: String, type2: String): Boolean {
    val t1 = type1.trim()
    val t2 = type2.trim()
    return t1.equals(t2, true) || getSqlTypeSynonyms(t1).any { it.equals(t2, true) }
  }

  fun getSqlTypeSynonyms(sqlType: String): Collection<String> = sqlSynonymTypes[sqlType.trim().lowercase()] ?: emptyList()
}

/** Java types of a date, a date with time, and a time of day, found by their class names. */
val DATE_TYPES: Collection<BasicDatatype> = basicTypes("java.sql.Date", "java.time.LocalDate")

val DATETIME_TYPES: Collection<BasicDatatype> = basicTypes(
  "java.util.Date", "java.util.Calendar", "java.sql.Timestamp", "java.time.LocalDateTime", "java.time.OffsetDateTime",
  "java.time.ZonedDateTime", "java.time.Instant"
)

val TIME_TYPES: Collection<BasicDatatype> = basicTypes("java.sql.Time", "java.time.LocalTime", "java.time.OffsetTime")

private fun basicTypes(vararg fqns: String): List<BasicDatatype> = BasicDatatype.values().filter { it.fqn in fqns }

/**
 * Normalises a synonym table: names are trimmed and lower-cased, and a synonym also lists its key,
 * so that [DbMappingSettings.isConvertibleType] is symmetric.
 */
@Suppress("UNUSED_PARAMETER")
fun createSynonymMap(project: Project, base: Map<String, Collection<String>>): Map<String, Collection<String>> {
  val result = LinkedHashMap<String, MutableSet<String>>()
  base.forEach { (type, synonyms) ->
    val key = type.trim().lowercase()
    val keySynonyms = result.getOrPut(key) { LinkedHashSet() }
    synonyms.map { it.trim().lowercase() }.filter { it != key }.forEach {
      keySynonyms.add(it)
      result.getOrPut(it) { LinkedHashSet() }.add(key)
    }
  }
  return result
}
