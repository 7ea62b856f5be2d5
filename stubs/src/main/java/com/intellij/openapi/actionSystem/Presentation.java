// Stand-in for the IDE host (platform): how an action shows (text, icon, enabled, visible)
package com.intellij.openapi.actionSystem;
import java.util.function.Supplier;
import javax.swing.Icon;
public final class Presentation implements Cloneable {
  private Supplier<String> text = () -> null;
  private String description;
  private Icon icon;
  private boolean enabled = true, visible = true;
  public String getText() { return text.get(); }
  /**
   * The text is stored exactly as given; the platform's Presentation reads an ampersand in it as a
   * mnemonic marker and leaves it out of getText.
   */
  public void setText(String text) { this.text = () -> text; }
  public void setText(Supplier<String> text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean b) { enabled = b; visible = b; }
  @Override public Presentation clone() { try { return (Presentation) super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); } }
}
