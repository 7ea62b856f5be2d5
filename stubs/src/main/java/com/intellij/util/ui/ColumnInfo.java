// Stand-in for the IDE host (platform UI): one column of a ListTableModel (value, editing, renderer/editor per row)
package com.intellij.util.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
  private final String name;

  public ColumnInfo(String name) { this.name = name; }

  public String getName() { return name; }

  public abstract @Nullable Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) { return false; }

  public void setValue(Item item, Aspect value) { }

  public @Nullable TableCellRenderer getRenderer(Item item) { return null; }

  public @Nullable TableCellEditor getEditor(Item item) { return null; }

  public Class<?> getColumnClass() { return Object.class; }
}
