// Stand-in for the IDE host (platform): an action invocation (data context, place, presentation)
package com.intellij.openapi.actionSystem;
import com.intellij.openapi.project.Project;
import java.awt.event.InputEvent;
public class AnActionEvent {
  private final InputEvent inputEvent;
  private final DataContext dataContext;
  private final String place;
  private final Presentation presentation;
  /**
   * The actionManager and modifiers arguments are dropped here, while the platform's event keeps
   * both and returns them from its getters.
   */
  public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation, ActionManager actionManager, int modifiers) {
    this.inputEvent = inputEvent; this.dataContext = dataContext; this.place = place; this.presentation = presentation;
  }
  public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
    return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
  }
  public Project getProject() { return CommonDataKeys.PROJECT.getData(dataContext); }
  public <T> T getData(DataKey<T> key) { return key.getData(dataContext); }
  public DataContext getDataContext() { return dataContext; }
  public String getPlace() { return place; }
  public Presentation getPresentation() { return presentation; }
  public InputEvent getInputEvent() { return inputEvent; }
  public boolean isFromContextMenu() { return place != null && place.endsWith("Popup"); }
}
