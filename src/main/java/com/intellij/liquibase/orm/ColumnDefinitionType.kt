/*
 * Splits a raw column definition into a type, an optional default value and a not-null flag, and
 * decides whether a Liquibase DataType differs from that declared type. Parsing happens in the
 * init block at the bottom of the class. isTypeChanged tries several checks in turn against the
 * main database type's mapping settings, from a loose bare-name check to matching by parameters
 * and synonyms, and reports no change as soon as one of them succeeds.
 */
package com.intellij.liquibase.orm

import liquibase.structure.core.DataType

class ColumnDefinitionType(columnDefinition: String) : JavaType {
  val columnDefinition: String
  val type: String
  val defaultValue: String?
  val isNotNull: Boolean
  override fun toLiquibaseDataType(context: LiquibaseGenerationContext): DataType {
    // The declared type text, parameters included, becomes the Liquibase type as is.
    return DataType(type)
  }

  override fun isTypeChanged(liquibaseType: DataType, context: LiquibaseGenerationContext): Boolean {
    val mappingSettings = context.getMappingSettings(context.mainDbType)

    // For example, declared varchar against VARCHAR(255) compares against the bare name VARCHAR.
    var liquibaseTypeStr = if (!type.contains("(") && liquibaseType.toString().contains("("))
      // declared type has no parameters, so compare by the bare type name
      liquibaseType.typeName
    else liquibaseType.toString()
    // For example, VARCHAR(10 BYTE) against declared varchar(10) is reduced to VARCHAR(10),
    // ignoring case.
    if (liquibaseTypeStr.contains("(") && liquibaseType.columnSizeUnit != null) {
      // drop the size unit when the declared type doesn't mention it
      val sizeUnit = " " + liquibaseType.columnSizeUnit
      if (!type.contains(sizeUnit, true)) {
        liquibaseTypeStr = liquibaseTypeStr.replace(sizeUnit, "", true)
      }
    }
    val typeNoParam = getTypeWithoutParameters(type)
    // First check: the declared type without parameters against the adjusted Liquibase string.
    var areTypesConvertible = mappingSettings.isConvertibleType(typeNoParam, liquibaseTypeStr)
    if (areTypesConvertible) {
      return false
    }
    // Second check, only for declared types with parameters: the type names must be convertible
    // and the parameters must match the size and the number of digits.
    if (typeNoParam != type) {
      areTypesConvertible = mappingSettings.isConvertibleType(
        liquibaseType.typeName, typeNoParam
      ) && typeParametersMatch(liquibaseType)
      if (areTypesConvertible) {
        return false
      }
    }
    if (liquibaseTypeStr.contains("(") && type.contains(")")) {
      // try each synonym of the liquibase type name with the same parameters
      val synonyms = mappingSettings.getSqlTypeSynonyms(liquibaseType.typeName!!)
      for (synonym in synonyms) {
        // The tail after the first parenthesis keeps the closing one, so NUMBER(10,2) with synonym
        // DECIMAL yields DECIMAL(10,2) to compare against the declared type.
        val typeParams = liquibaseTypeStr.substring(liquibaseTypeStr.indexOf('(') + 1)
        val aliasType = "$synonym($typeParams"
        if (mappingSettings.isConvertibleType(type, aliasType)) {
          return false
        }
      }
      return true
    }

    return true
  }

  private fun getTypeWithoutParameters(type: String): String {
    return if (type.contains("(")) {
      // For example, numeric(10,2) unsigned becomes numeric unsigned.
      type.substringBefore("(") + type.substringAfter(")")
    } else type
  }

  private fun typeParametersMatch(liquibaseType: DataType): Boolean {
    // Missing or empty parentheses give false, and so does a list of more than two parameters.
    val parameters = type.substringAfter("(", "").substringBefore(")", "").ifEmpty { null } ?: return false
    val splitParameters = parameters.split(",").map { it.trim() }
    return when (splitParameters.size) {
      // The first parameter matches the column size either alone or with its unit, for example 10
      // char against size 10 with unit CHAR; a second parameter must equal the decimal digits.
      1 -> parameterMatches(splitParameters[0], liquibaseType.columnSize, liquibaseType.columnSizeUnit)
      2 -> parameterMatches(splitParameters[0], liquibaseType.columnSize, liquibaseType.columnSizeUnit) &&
        parameterMatches(splitParameters[1], liquibaseType.decimalDigits, null)
      else -> false
    }
  }

  private fun parameterMatches(param: String, value: Any?, unit: Any?): Boolean {
    // A missing value never matches.
    val valueStr = value?.toString() ?: return false
    val unitStr = unit?.toString()
    return param.equals(valueStr, true) || unitStr != null && param.equals(valueStr + " " + unitStr, true)
  }

  override fun getId(): String {
    return "columnDefinitionType.$columnDefinition"
  }

  override fun isValid(context: LiquibaseGenerationContext): Boolean {
    return true
  }

  override fun isConvertibleType(liquibaseTypeName: String, context: LiquibaseGenerationContext): Boolean = false

  companion object {
    const val DEFAULT_VALUE: String = "DEFAULT"
  }

  init {
    this.columnDefinition = columnDefinition
    // For example, varchar(20) not null default 'x' sets isNotNull, gives the default value 'x'
    // and the type varchar(20); every " not null" is removed, ignoring case.
    var def = columnDefinition.replace(" not null", "", true)
    isNotNull = def != columnDefinition
    val defIdx = def.indexOf(DEFAULT_VALUE, ignoreCase = true)
    if (defIdx != -1) {
      defaultValue = def.substring(defIdx + DEFAULT_VALUE.length, def.length).trim()
      def = def.substring(0, defIdx)
    } else {
      defaultValue = null
    }
    type = def.trim()
  }
}
