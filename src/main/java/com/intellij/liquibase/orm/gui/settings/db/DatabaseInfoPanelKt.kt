@file:JvmName("DatabaseInfoPanelKt")

package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.MappingType

/**
 * These indices must follow the column order built in DatabaseInfoPanel: Java type, target type,
 * parameters.
 */
private const val JAVA_TYPE_COLUMN = 0
private const val TARGET_TYPE_COLUMN = 1
private const val TYPE_PARAMETERS_COLUMN = 2

/**
 * Reports only the first problem, by row, then checked as Java type, target type and parameters.
 * Returns null for an empty or fully valid list.
 */
fun getMappingTypeValidationError(mappingTypes: List<MappingType>): MappingTypeValidationError? {
    mappingTypes.forEachIndexed { index, mappingType ->
        if (mappingType.javaClass.isNullOrBlank()) {
            return MappingTypeValidationError(
                index, JAVA_TYPE_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("java.type"))
            )
        }
        if (mappingType.sqlType.isNullOrBlank()) {
            return MappingTypeValidationError(
                index, TARGET_TYPE_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("target.type"))
            )
        }
        if (mappingType.sqlTypeParameter == null) {
            return MappingTypeValidationError(
                index, TYPE_PARAMETERS_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("type.parameters"))
            )
        }
    }
    return null
}
