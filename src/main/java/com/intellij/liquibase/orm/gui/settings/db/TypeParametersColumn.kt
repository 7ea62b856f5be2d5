/*
 * Table column that edits a mapping's SQL type parameter with a combo box listing every
 * SqlTypeParameter entry. It shares one editor across rows and stores the chosen value, including
 * null, directly on the mapping.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.liquibase.orm.config.MappingType.SqlTypeParameter
import com.intellij.openapi.ui.ComboBox
import com.intellij.util.ui.ColumnInfo

import javax.swing.DefaultCellEditor
import javax.swing.table.TableCellEditor

class TypeParametersColumn() : ColumnInfo<MappingType, SqlTypeParameter>(LiquibaseResourceBundle.message("type.parameters")) {
  /**
   * Built once per column from the enum entries, in their declared order.
   */
  private val cellEditor = DefaultCellEditor(ComboBox(SqlTypeParameter.entries.toTypedArray()))
  override fun valueOf(item: MappingType): SqlTypeParameter? = item.sqlTypeParameter

  override fun isCellEditable(item: MappingType): Boolean = true

  override fun setValue(item: MappingType, value: SqlTypeParameter?) {
    item.sqlTypeParameter = value
  }

  override fun getEditor(item: MappingType): TableCellEditor {
    return cellEditor
  }
}
