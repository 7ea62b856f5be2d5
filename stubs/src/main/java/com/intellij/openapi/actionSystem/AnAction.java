// Stand-in for the IDE host (platform): a user action
package com.intellij.openapi.actionSystem;
import java.util.function.Supplier;
import javax.swing.Icon;
/**
 * Update runs on EDT by default here, while the platform's AnAction defaults to OLD_EDT.
 */
public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
  private final Presentation templatePresentation = new Presentation();
  public AnAction() { }
  public AnAction(String text) { templatePresentation.setText(text); }
  public AnAction(String text, String description, Icon icon) { this(text); templatePresentation.setDescription(description); templatePresentation.setIcon(icon); }
  public AnAction(Supplier<String> text) { templatePresentation.setText(text); }
  public AnAction(Supplier<String> text, Icon icon) { this(text); templatePresentation.setIcon(icon); }
  public void update(AnActionEvent e) { }
  public abstract void actionPerformed(AnActionEvent e);
  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
  public Presentation getTemplatePresentation() { return templatePresentation; }
  public String getTemplateText() { return templatePresentation.getText(); }
  @Override public String toString() { return String.valueOf(getTemplateText()); }
}
