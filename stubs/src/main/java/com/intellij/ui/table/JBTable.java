// Stand-in for the IDE host (platform UI): a table that fills its viewport and shows a grey hint while empty
package com.intellij.ui.table;

import com.intellij.util.ui.ComponentWithEmptyText;
import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import java.awt.Graphics;

public class JBTable extends JTable implements ComponentWithEmptyText {
  private final StatusText emptyText = new StatusText(this);

  public JBTable() { this(new DefaultTableModel()); }

  public JBTable(TableModel model) {
    super(model);
    setFillsViewportHeight(true);
  }

  @Override public StatusText getEmptyText() { return emptyText; }

  public int getSelectionMode() { return getSelectionModel().getSelectionMode(); }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getRowCount() == 0) emptyText.paint(g, getVisibleRect(), true);
  }
}
