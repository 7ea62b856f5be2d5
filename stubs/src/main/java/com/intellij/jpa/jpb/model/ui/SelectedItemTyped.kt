// Stand-in for the IDE host (JPA model): typed combo-box selection as a property
package com.intellij.jpa.jpb.model.ui

import javax.swing.JComboBox

@Suppress("UNCHECKED_CAST")
val <T> JComboBox<T>.selectedItemTyped: T? get() = selectedItem as T?
