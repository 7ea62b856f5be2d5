package com.intellij.liquibase.orm.config

/**
 * "Java type [javaClass] maps to SQL type [sqlType]", with the attribute's size or precision
 * appended as [sqlTypeParameter] says.
 */
data class MappingType(
  var javaClass: String? = null,
  var sqlType: String? = null,
  var sqlTypeParameter: SqlTypeParameter? = null,
) {
  enum class SqlTypeParameter(private val presentation: String) {
    NOTHING("Nothing"),
    LENGTH("(length)"),
    PRECISION_SCALE("(precision, scale)");

    override fun toString(): String = presentation
  }
}
