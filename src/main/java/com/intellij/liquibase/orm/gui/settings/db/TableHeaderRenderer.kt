package com.intellij.liquibase.orm.gui.settings.db

import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Left-aligned column header in the header's own colours, with the full title as tooltip for
 * columns too narrow to show it.
 */
class TableHeaderRenderer : DefaultTableCellRenderer() {
  init {
    horizontalAlignment = LEFT
  }

  override fun getTableCellRendererComponent(
    table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
  ): Component {
    super.getTableCellRendererComponent(table, value, false, false, row, column)
    table?.tableHeader?.let {
      font = it.font
      foreground = it.foreground
      background = it.background
    }
    border = BorderFactory.createEmptyBorder(4, 6, 4, 6)
    toolTipText = value?.toString()
    return this
  }
}
