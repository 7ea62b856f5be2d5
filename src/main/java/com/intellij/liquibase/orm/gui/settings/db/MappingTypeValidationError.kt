/*
 * Holds a validation message together with the table row and column it refers to.
 */
package com.intellij.liquibase.orm.gui.settings.db

data class MappingTypeValidationError(val row: Int, val column: Int, val message: String)
