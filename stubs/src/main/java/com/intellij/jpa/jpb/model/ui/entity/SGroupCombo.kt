// Stand-in for the IDE host (JPA model): a combo box whose items may start a titled group (separator)
package com.intellij.jpa.jpb.model.ui.entity

import com.intellij.openapi.ui.ComboBox

class SGroupCombo<T>(items: List<ListItem<T>>) : ComboBox<SGroupCombo.ListItem<T>>(items.toTypedArray()) {
  data class ListItem<T>(val value: T?, val separator: String? = null)
}
