// Stand-in for the IDE host (platform UI): a table over a ListTableModel that asks each ColumnInfo for renderer/editor
package com.intellij.ui.table

import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

open class TableView<T>(model: ListTableModel<T>) : JBTable(model) {
  @Suppress("UNCHECKED_CAST")
  private val listModel get() = model as ListTableModel<T>

  private fun column(column: Int): ColumnInfo<T, *> = listModel.columnInfos[convertColumnIndexToModel(column)]

  private fun item(row: Int): T = listModel.getItem(convertRowIndexToModel(row))

  val items: List<T> get() = listModel.items

  override fun getCellEditor(row: Int, column: Int): TableCellEditor = column(column).getEditor(item(row)) ?: super.getCellEditor(row, column)

  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer = column(column).getRenderer(item(row)) ?: super.getCellRenderer(row, column)
}
