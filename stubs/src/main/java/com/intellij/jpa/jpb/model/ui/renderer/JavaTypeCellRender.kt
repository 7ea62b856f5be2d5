// Stand-in for the IDE host (JPA model): shows a Java type cell as its simple name, the package greyed after it
package com.intellij.jpa.jpb.model.ui.renderer

import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

class JavaTypeCellRender : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
    val fqn = value?.toString().orEmpty()
    val pkg = fqn.substringBeforeLast('.', "")
    val text = if (pkg.isEmpty()) fqn else "<html>${fqn.substringAfterLast('.')} <font color=gray>$pkg</font></html>"
    return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column).also { toolTipText = fqn.ifEmpty { null } }
  }
}
