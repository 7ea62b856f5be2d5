// Stand-in for the IDE host (platform UI): combo box with a typed item property
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() { super(); }

  public ComboBox(E[] items) { super(items); }

  public ComboBox(ComboBoxModel<E> model) { super(model); }

  @SuppressWarnings("unchecked")
  public E getItem() { return (E)getSelectedItem(); }

  public void setItem(E item) { setSelectedItem(item); }
}
