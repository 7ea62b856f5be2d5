/*
 * Edits a SQL target type in a table cell with a text field that offers auto-completion. Each time
 * the editor opens for a cell, the cell's current value is shown at once, while the completion
 * list is rebuilt in a background read action from the data types known for the database the
 * provider returns. The result is then set on the UI thread. Text that is blank after trimming is
 * returned as null.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.ui.component.TextFieldWithAutoCompletionWithPopupButton
import com.intellij.liquibase.orm.LiquibaseDataTypeManager
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil

import java.awt.Component

import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.table.TableCellEditor

internal class LiquibaseTypeCellEditor(private val project: Project, private val databaseInfoProvider: () -> DatabaseInfo?) : AbstractCellEditor(),
                                                                                                                              TableCellEditor {
  private val sqlTypeField = TextFieldWithAutoCompletionWithPopupButton(project)
  override fun getCellEditorValue(): Any? = sqlTypeField.text.trim().ifEmpty { null }

  override fun getTableCellEditorComponent(
    table: JTable?,
    value: Any?,
    isSelected: Boolean,
    row: Int,
    column: Int,
  ): Component {
    // The refresh only starts here and finishes later, so the field keeps its earlier completion
    // items until the background lookup delivers new ones.
    updateSqlAutoCompletionItems()
    sqlTypeField.text = value?.toString() ?: ""
    return sqlTypeField
  }

  private fun updateSqlAutoCompletionItems() {
    // A null DatabaseInfo, a null id and an empty id all end up as null here.
    val dbmsId = databaseInfoProvider.invoke()?.dbmsId?.takeUnless(String::isNullOrEmpty)

    // With no database id there is nothing to look up, so the completions are cleared
    // synchronously and no background task is started.
    if (dbmsId == null) {
      sqlTypeField.setAutoCompletionItems(emptyList())
      return
    }
    // This is null when no known DbType has a matching id, and the null is passed unchanged to the
    // type lookup.
    val dbType = DbType.allTypes(true).firstOrNull { dbType: DbType -> dbType.id == dbmsId }

    // Coalescing by this editor lets a newer request replace one that is still pending, so
    // reopening the editor quickly does not stack up lookups.
    ReadAction.nonBlocking<Set<String>> { LiquibaseDataTypeManager.getInstance(project).getAllDbTargetTypes(dbType) }
      .coalesceBy(this@LiquibaseTypeCellEditor, "updateSqlAutoCompletionItems")
      .finishOnUiThread(ModalityState.stateForComponent(sqlTypeField)) { allDataTypes: Set<String> ->
        sqlTypeField.setAutoCompletionItems(
          allDataTypes
        )
      }
      .submit(AppExecutorUtil.getAppExecutorService())
  }
}
