// Stand-in for the IDE host (platform): actions and groups registered in plugin.xml <actions>, created on first use
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.extensions.impl.PluginRegistry;
import java.util.*;

public final class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new HashMap<>();
  public static ActionManager getInstance() { return INSTANCE; }

  public synchronized AnAction getAction(String id) {
    AnAction action = actions.get(id);
    if (action != null) return action;
    PluginRegistry.INSTANCE.ensureLoaded();
    PluginRegistry.ActionDecl d = PluginRegistry.INSTANCE.getActions().get(id);
    if (d == null) return null;
    try {
      action = d.getClassName() != null && !d.getClassName().isEmpty() ? (AnAction) PluginRegistry.instantiate(Class.forName(d.getClassName(), true, d.getLoader()), null)
        : d.isGroup() ? new DefaultActionGroup() : null;
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    if (action == null) return null;
    if (d.getText() != null) action.getTemplatePresentation().setText(d.getText());
    if (d.getDescription() != null) action.getTemplatePresentation().setDescription(d.getDescription());
    actions.put(id, action);
    if (action instanceof DefaultActionGroup) {
      DefaultActionGroup g = (DefaultActionGroup) action;
      g.setPopup(d.getPopup());
      for (String c : d.getChildren()) { AnAction a = getAction(c); if (a != null) g.add(a); }
      for (PluginRegistry.ActionDecl o : PluginRegistry.INSTANCE.getActions().values())
        if (o.getAddToGroups().contains(id)) { AnAction a = getAction(o.getId()); if (a != null && !Arrays.asList(g.getChildren(null)).contains(a)) g.add(a); }
    }
    return action;
  }
  public AnAction findAction(String id) { return getAction(id); }
  /**
   * Any action already held under the id is replaced without complaint, whereas the platform's
   * registerAction reports an id already in use as an error.
   */
  public synchronized void registerAction(String id, AnAction action) { actions.put(id, action); }
  public synchronized String getId(AnAction action) {
    for (Map.Entry<String, AnAction> e : actions.entrySet()) if (e.getValue() == action) return e.getKey();
    return null;
  }
}
