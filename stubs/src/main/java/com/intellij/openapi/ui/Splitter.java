// Stand-in for the IDE host (platform UI): two components split by a draggable divider
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

public class Splitter extends JPanel {
  private final JSplitPane split;
  private JComponent first;
  private JComponent second;
  private final float proportion;
  private boolean placed;

  public Splitter(boolean vertical, float proportion) {
    super(new BorderLayout());
    split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    this.proportion = proportion;
    split.setResizeWeight(proportion);
    split.setBorder(null);
    split.setContinuousLayout(true);
    add(split, BorderLayout.CENTER);
  }

  public JComponent getFirstComponent() { return first; }

  public void setFirstComponent(JComponent component) {
    first = component;
    split.setLeftComponent(component);
  }

  public JComponent getSecondComponent() { return second; }

  public void setSecondComponent(JComponent component) {
    second = component;
    split.setRightComponent(component);
  }

  @Override
  public void doLayout() {
    super.doLayout();
    if (!placed && getWidth() > 0 && getHeight() > 0) {
      placed = true;
      // The proportion is applied once, at the first layout with a size; the IDE splitter keeps a
      // live proportion that getProportion reports.
      split.setDividerLocation(proportion);
    }
  }
}
