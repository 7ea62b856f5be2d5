/*
 * Table column that shows a mapping's SQL type as text and edits it with one auto-completing
 * editor that every row shares. Written values are trimmed, and blank input is stored as null.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.openapi.project.Project
import com.intellij.util.ui.ColumnInfo

import javax.swing.table.TableCellEditor

class LiquibaseTypeColumn(project: Project, private val databaseInfoProvider: () -> DatabaseInfo?) :
  ColumnInfo<MappingType, String>(LiquibaseResourceBundle.message("target.type")) {
  override fun valueOf(item: MappingType): String? = item.sqlType

  override fun isCellEditable(item: MappingType): Boolean = true

  override fun setValue(item: MappingType, value: String?) {
    item.sqlType = value?.trim()?.ifEmpty { null }
  }

  override fun getEditor(item: MappingType): TableCellEditor {
    return cellEditor
  }

  /**
   * The editor is created on first use and then reused for all rows, so its completion refreshes
   * are coalesced across rows.
   */
  private val cellEditor: LiquibaseTypeCellEditor by lazy { LiquibaseTypeCellEditor(project, databaseInfoProvider) }
}
