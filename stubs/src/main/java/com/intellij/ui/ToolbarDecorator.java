// Stand-in for the IDE host (platform UI): wraps a tree/table/list in a panel with +/-/up/down and extra action buttons
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.util.ui.EditableModel;
import com.intellij.util.ui.ListTableModel;

import javax.swing.*;
import javax.swing.border.Border;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

public class ToolbarDecorator {
  private final JComponent component;
  private String toolbarSide = BorderLayout.NORTH;
  private Border panelBorder;
  private final List<AnAction> extraActions = new ArrayList<>();
  private boolean addEnabled = true, removeEnabled = true, upEnabled = true, downEnabled = true, forcedDnD;
  private Dimension minimumSize, preferredSize;
  private AnActionButtonRunnable addAction;

  private ToolbarDecorator(JComponent component) { this.component = component; }

  public static ToolbarDecorator createDecorator(JTree tree) { return new ToolbarDecorator(tree); }

  public static ToolbarDecorator createDecorator(JTable table) { return new ToolbarDecorator(table); }

  public static ToolbarDecorator createDecorator(JList<?> list) { return new ToolbarDecorator(list); }

  public ToolbarDecorator setToolbarPosition(ActionToolbarPosition position) {
    String name = position.name();
    toolbarSide = name.equals("BOTTOM") ? BorderLayout.SOUTH : name.equals("LEFT") ? BorderLayout.WEST
      : name.equals("RIGHT") ? BorderLayout.EAST : BorderLayout.NORTH;
    return this;
  }

  public ToolbarDecorator setPanelBorder(Border border) { panelBorder = border; return this; }

  public ToolbarDecorator addExtraAction(AnAction action) { extraActions.add(action); return this; }

  public ToolbarDecorator disableAddAction() { addEnabled = false; return this; }

  public ToolbarDecorator disableRemoveAction() { removeEnabled = false; return this; }

  public ToolbarDecorator disableUpAction() { upEnabled = false; return this; }

  public ToolbarDecorator disableDownAction() { downEnabled = false; return this; }

  public ToolbarDecorator disableUpDownActions() { return disableUpAction().disableDownAction(); }

  public ToolbarDecorator setMinimumSize(Dimension size) { minimumSize = size; return this; }

  public Dimension getPreferredSize() { return preferredSize; }

  public void setPreferredSize(Dimension size) { preferredSize = size; }

  public ToolbarDecorator setForcedDnD() { forcedDnD = true; return this; }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { addAction = action; return this; }

  /**
   * The add, remove and move controls are plain JButtons labelled with text glyphs, placed in a
   * wrapping FlowLayout panel. The platform uses an action toolbar with icons instead.
   */
  public JPanel createPanel() {
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1)) {
      @Override public Dimension getPreferredSize() {
        int x = 0, rows = 1, w = 0, h = 0;
        for (java.awt.Component c : getComponents()) {
          Dimension d = c.getPreferredSize();
          if (x > 0 && getWidth() > 0 && x + d.width + 2 > getWidth()) { rows++; x = 0; }
          x += d.width + 2;
          w = Math.max(w, d.width + 4);
          h = Math.max(h, d.height);
        }
        return new Dimension(w, rows * (h + 1) + 1);
      }
    };
    toolbar.addComponentListener(new java.awt.event.ComponentAdapter() {
      @Override public void componentResized(java.awt.event.ComponentEvent e) { toolbar.revalidate(); }
    });
    if (addEnabled) toolbar.add(button("+", "Add", addAction != null ? addAction : b -> defaultAdd()));
    JButton remove = button("\u2212", "Remove", b -> removeSelected()), up = button("\u2191", "Move Up", b -> move(-1)),
      down = button("\u2193", "Move Down", b -> move(1));
    if (removeEnabled) toolbar.add(remove);
    if (upEnabled) toolbar.add(up);
    if (downEnabled) toolbar.add(down);
    Runnable refresh = () -> {
      int[] rows = selectedRows();
      remove.setEnabled(rows.length > 0);
      up.setEnabled(rows.length == 1 && canMove(rows[0], -1));
      down.setEnabled(rows.length == 1 && canMove(rows[0], 1));
    };
    refresh.run();
    if (component instanceof JTree) ((JTree)component).addTreeSelectionListener(e -> refresh.run());
    else if (component instanceof JTable) ((JTable)component).getSelectionModel().addListSelectionListener(e -> refresh.run());
    else ((JList<?>)component).addListSelectionListener(e -> refresh.run());
    for (AnAction action : extraActions) for (JComponent b : ActionUi.buttons(action, component)) toolbar.add(b);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(toolbar, toolbarSide);
    panel.add(new JScrollPane(component), BorderLayout.CENTER);
    if (panelBorder != null) panel.setBorder(panelBorder);
    if (minimumSize != null) panel.setMinimumSize(minimumSize);
    if (preferredSize != null) panel.setPreferredSize(preferredSize);
    // Drag and drop is installed only for a tree whose model is a
    // RowsDnDSupport.RefinedDropSupport, so tables and lists get none here, unlike the platform
    // decorator.
    if (forcedDnD && component instanceof JTree && model() instanceof RowsDnDSupport.RefinedDropSupport) {
      RowsDnDSupport.install((JTree)component, (RowsDnDSupport.RefinedDropSupport)model());
    }
    return panel;
  }

  private JButton button(String text, String tooltip, AnActionButtonRunnable runnable) {
    JButton button = new JButton(text);
    button.setToolTipText(tooltip);
    button.setMargin(new java.awt.Insets(0, 6, 0, 6));
    button.setFocusable(false);
    button.addActionListener(e -> runnable.run(new AnActionButton(button)));
    return button;
  }

  private Object model() {
    if (component instanceof JTree) return ((JTree)component).getModel();
    if (component instanceof JTable) return ((JTable)component).getModel();
    return ((JList<?>)component).getModel();
  }

  private int[] selectedRows() {
    if (component instanceof JTree) {
      int[] rows = ((JTree)component).getSelectionRows();
      return rows == null ? new int[0] : rows;
    }
    if (component instanceof JTable) {
      JTable table = (JTable)component;
      int[] rows = table.getSelectedRows();
      for (int i = 0; i < rows.length; i++) rows[i] = table.convertRowIndexToModel(rows[i]);
      return rows;
    }
    return ((JList<?>)component).getSelectedIndices();
  }

  private void stopEditing() {
    if (component instanceof JTable && ((JTable)component).isEditing()) ((JTable)component).getCellEditor().stopCellEditing();
  }

  private void defaultAdd() {
    if (model() instanceof EditableModel) ((EditableModel)model()).addRow();
  }

  private void removeSelected() {
    stopEditing();
    int[] rows = selectedRows();
    java.util.Arrays.sort(rows);
    Object model = model();
    for (int i = rows.length - 1; i >= 0; i--) {
      if (model instanceof ListTableModel) ((ListTableModel<?>)model).removeRow(rows[i]);
      else if (model instanceof EditableModel) ((EditableModel)model).removeRow(rows[i]);
      else if (model instanceof DefaultListModel) ((DefaultListModel<?>)model).remove(rows[i]);
    }
  }

  private boolean canMove(int from, int delta) {
    Object model = model();
    if (model instanceof ListTableModel) return from + delta >= 0 && from + delta < ((ListTableModel<?>)model).getRowCount();
    return model instanceof EditableModel && ((EditableModel)model).canExchangeRows(from, from + delta);
  }

  private void move(int delta) {
    stopEditing();
    int[] rows = selectedRows();
    if (rows.length != 1 || !canMove(rows[0], delta)) return;
    int from = rows[0], to = from + delta;
    if (model() instanceof ListTableModel) ((ListTableModel<?>)model()).exchangeRows(from, to);
    else ((EditableModel)model()).exchangeRows(from, to);
    if (component instanceof JTable) ((JTable)component).setRowSelectionInterval(to, to);
    else if (component instanceof JList) ((JList<?>)component).setSelectedIndex(to);
    else ((JTree)component).setSelectionRow(to);
  }
}
