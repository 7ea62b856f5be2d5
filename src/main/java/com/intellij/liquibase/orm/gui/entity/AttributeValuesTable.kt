package com.intellij.liquibase.orm.gui.entity

import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JScrollPane
import javax.swing.JTable

/**
 * A table of entity attributes, each with a check box, a value type and a value (a Null type has
 * no value to edit).
 */
class AttributeValuesTable(attributes: List<TableAttribute>) : JScrollPane() {
  val table: JTable = JTable()

  init {
    table.model = AttributeValuesTableModel(this, ArrayList(attributes))
    table.columnModel.getColumn(2).cellEditor = DefaultCellEditor(JComboBox(ValueType.entries.toTypedArray()))
    setViewportView(table)
  }

  class TableAttribute(val name: String, var type: ValueType = ValueType.String, var value: String? = null) {
    var selected: Boolean = false
  }

  enum class ValueType { String, Numeric, Boolean, Date, Computed, Null }
}
