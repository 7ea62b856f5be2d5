/*
 * Table model for attribute rows, with a checkbox, a read-only name, an editable type and an
 * editable value column, built as column descriptors. Column order matters because isCellEditable
 * finds the type at index 2 and the value at index 3.
 */
package com.intellij.liquibase.orm.gui.entity

import com.intellij.jpa.jpb.model.ui.swing.JpbAbstractTableModel
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle

class AttributeValuesTableModel(private val table: AttributeValuesTable, items: ArrayList<AttributeValuesTable.TableAttribute>) :
    JpbAbstractTableModel<AttributeValuesTable.TableAttribute>(items) {

    init {
        init()
    }

    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<AttributeValuesTable.TableAttribute, *>> {
        val result = mutableListOf<ColumnMetaInfo<AttributeValuesTable.TableAttribute, *>>()
        // The untitled column at index 0 holds the row's editable selection flag.
        result.add(EditableColumnMetaInfo("", { item -> item.selected }, { item, value -> item.selected = value },
                                          Boolean::class.java))
        result.add(ColumnMetaInfo(LiquibaseResourceBundle.message("column.name.name"), { item -> item.name },
                                  String::class.java))
        result.add(EditableColumnMetaInfo(LiquibaseResourceBundle.message("column.name.type"), { item -> item.type },
                                          { item, value -> item.type = value }, AttributeValuesTable.ValueType::class.java))
        result.add(EditableColumnMetaInfo(LiquibaseResourceBundle.message("column.name.value"), { item -> item.value },
                                          { item, value -> item.value = value }, String::class.java))
        return result
    }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
        // the value column cannot be edited when the chosen type is Null
        if (table.table.getValueAt(rowIndex, 2) == AttributeValuesTable.ValueType.Null && columnIndex == 3) return false
        return super.isCellEditable(rowIndex, columnIndex)
    }
}
