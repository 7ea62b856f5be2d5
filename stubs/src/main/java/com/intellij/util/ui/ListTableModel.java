// Stand-in for the IDE host (platform UI): a table model over a list of items, one ColumnInfo per column
package com.intellij.util.ui;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

public class ListTableModel<Item> extends AbstractTableModel {
  private final ColumnInfo<Item, ?>[] columns;
  private List<Item> items;

  public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items) {
    this.columns = columns;
    this.items = new ArrayList<>(items);
  }

  public ColumnInfo<Item, ?>[] getColumnInfos() { return columns; }

  /**
   * Returns the live backing list, whose changes fire no table events; the platform class returns
   * an unmodifiable view.
   */
  public List<Item> getItems() { return items; }

  public void setItems(List<Item> items) {
    this.items = new ArrayList<>(items);
    fireTableDataChanged();
  }

  public Item getItem(int row) { return items.get(row); }

  public void addRow(Item item) {
    items.add(item);
    fireTableRowsInserted(items.size() - 1, items.size() - 1);
  }

  public void removeRow(int row) {
    items.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public void exchangeRows(int oldIndex, int newIndex) {
    items.set(oldIndex, items.set(newIndex, items.get(oldIndex)));
    fireTableDataChanged();
  }

  @Override public int getRowCount() { return items.size(); }

  @Override public int getColumnCount() { return columns.length; }

  @Override public String getColumnName(int column) { return columns[column].getName(); }

  @Override public Class<?> getColumnClass(int column) { return columns[column].getColumnClass(); }

  @Override public Object getValueAt(int row, int column) { return columns[column].valueOf(items.get(row)); }

  @Override public boolean isCellEditable(int row, int column) { return columns[column].isCellEditable(items.get(row)); }

  @SuppressWarnings("unchecked")
  @Override public void setValueAt(Object value, int row, int column) {
    ((ColumnInfo<Item, Object>)columns[column]).setValue(items.get(row), value);
    fireTableRowsUpdated(row, row);
  }
}
