// Stand-in for the IDE host (JPA model): a pick-one table cell editor
package com.intellij.jpa.jpb.model.ui.editor

import javax.swing.DefaultCellEditor
import javax.swing.JComboBox

class SelectCellEditor(values: List<String>) : DefaultCellEditor(JComboBox(values.toTypedArray()))
