package com.intellij.liquibase.orm

import liquibase.structure.core.DataType

/**
 * A Java or declared column type as the diff sees it: the Liquibase type it maps to, and whether a
 * database column's type differs from it.
 */
interface JavaType {
  fun toLiquibaseDataType(context: LiquibaseGenerationContext): DataType

  fun isTypeChanged(liquibaseType: DataType, context: LiquibaseGenerationContext): Boolean

  fun getId(): String

  fun isValid(context: LiquibaseGenerationContext): Boolean

  fun isConvertibleType(liquibaseTypeName: String, context: LiquibaseGenerationContext): Boolean
}
