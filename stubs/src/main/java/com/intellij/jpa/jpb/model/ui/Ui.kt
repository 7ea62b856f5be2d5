// Stand-in for the IDE host (JPA model): layout panels and typed combo-box selection helpers
package com.intellij.jpa.jpb.model.ui

import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JPanel

open class HorizontalLayoutPanel(gap: Int = 0) : JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, gap, 0))

open class VerticalLayoutPanel : JPanel() {
  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }
}

@Suppress("UNCHECKED_CAST")
fun <T> getSelectedItemTyped(combo: JComboBox<T>): T? = combo.selectedItem as T?

fun <T> setSelectedItemTyped(combo: JComboBox<T>, item: T) {
  combo.selectedItem = item
}
