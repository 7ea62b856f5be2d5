// Stand-in for the IDE host (JPA model): a table model over a list of items, columns described by getter/setter lambdas
package com.intellij.jpa.jpb.model.ui.swing

import javax.swing.table.AbstractTableModel

abstract class JpbAbstractTableModel<T>(val items: ArrayList<T>) : AbstractTableModel() {
  private var columns: List<ColumnMetaInfo<T, *>> = emptyList()

  fun init() {
    columns = createColumnMetaInfo()
    fireTableStructureChanged()
  }

  abstract fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<T, *>>

  open class ColumnMetaInfo<T, V>(val name: String, val getter: (T) -> V, val type: Class<out V>) {
    open val isEditable: Boolean get() = false
    open fun setValue(item: T, value: Any?) {}
  }

  class EditableColumnMetaInfo<T, V>(name: String, getter: (T) -> V, val setter: (T, V) -> Unit, type: Class<out V>) : ColumnMetaInfo<T, V>(name, getter, type) {
    override val isEditable: Boolean get() = true
    @Suppress("UNCHECKED_CAST")
    override fun setValue(item: T, value: Any?) = setter(item, value as V)
  }

  override fun getRowCount() = items.size
  override fun getColumnCount() = columns.size
  override fun getColumnName(column: Int) = columns[column].name
  override fun getColumnClass(columnIndex: Int): Class<*> = columns[columnIndex].type.let { if (it == Boolean::class.java) java.lang.Boolean::class.java else it }
  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = columns[columnIndex].getter(items[rowIndex])
  override fun isCellEditable(rowIndex: Int, columnIndex: Int) = columns[columnIndex].isEditable

  override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
    columns[columnIndex].setValue(items[rowIndex], value)
    fireTableCellUpdated(rowIndex, columnIndex)
  }

  fun setItems(newItems: List<T>) {
    items.clear()
    items.addAll(newItems)
    fireTableDataChanged()
  }

  fun addItem(item: T): Int {
    items.add(item)
    fireTableRowsInserted(items.size - 1, items.size - 1)
    return items.size - 1
  }

  fun removeItem(row: Int) {
    items.removeAt(row)
    fireTableRowsDeleted(row, row)
  }
}
