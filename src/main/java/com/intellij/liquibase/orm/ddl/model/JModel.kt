package com.intellij.liquibase.orm.ddl.model

import liquibase.structure.core.ForeignKeyConstraintType

/** A table referenced by a generated key: its physical name and where it lives. */
data class JTable(val name: String, val catalog: String? = null, val schema: String? = null)

/** An index the model declares; columns are logical column names. */
open class JIndex(val name: String, val isUnique: Boolean, val columns: List<String>)

/** An index of a table with soft deletion: the soft-delete column is appended to its columns. */
class JSoftDeleteIndex(name: String, isUnique: Boolean, columns: List<String>, val softDeleteColumn: String) : JIndex(name, isUnique, columns)

/** A foreign key the model implies; columns are logical column names. */
data class JForeignKey(
  val name: String,
  val primaryKeyTable: JTable,
  val foreignKeyColumns: List<String?>,
  val primaryKeyColumns: List<String>,
  val onDeleteAction: ForeignKeyConstraintType? = null,
)
