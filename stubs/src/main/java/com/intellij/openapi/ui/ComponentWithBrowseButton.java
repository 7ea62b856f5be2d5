// Stand-in for the IDE host (platform UI): a component with a browse button on its right
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.BorderLayout;
import java.awt.event.ActionListener;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp component;
  /**
   * A text button with three dots here; the IDE uses a fixed-size button showing a browse icon.
   */
  private final JButton button = new JButton("...");

  public ComponentWithBrowseButton(Comp component, @Nullable ActionListener browseActionListener) {
    super(new BorderLayout(2, 0));
    this.component = component;
    button.setMargin(new java.awt.Insets(1, 4, 1, 4));
    add(component, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    if (browseActionListener != null) button.addActionListener(browseActionListener);
  }

  public final Comp getChildComponent() { return component; }

  public Icon getButtonIcon() { return button.getIcon(); }

  public void setButtonIcon(Icon icon) {
    button.setIcon(icon);
    if (icon != null) button.setText(null);
  }

  public boolean isButtonVisible() { return button.isVisible(); }

  public void setButtonVisible(boolean visible) {
    button.setVisible(visible);
    revalidate();
  }

  public void addActionListener(@Nullable ActionListener listener) { button.addActionListener(listener); }
}
