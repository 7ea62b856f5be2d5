// Stand-in for the IDE host (JPA model): a settings page that edits a state object and tracks its own modified flag
package com.intellij.jpa.jpb.model;

import com.intellij.openapi.options.Configurable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class StateConfigurable<S> implements Configurable {
  private boolean modified;
  private final DocumentListener documentListener = new DocumentListener() {
    @Override public void insertUpdate(DocumentEvent e) { modified = true; }
    @Override public void removeUpdate(DocumentEvent e) { modified = true; }
    @Override public void changedUpdate(DocumentEvent e) { modified = true; }
  };

  public abstract S getState();

  protected abstract void loadFromState(S state);

  protected abstract void saveToState(S state);

  public DocumentListener getDocumentListener() { return documentListener; }

  @Override public boolean isModified() { return modified; }

  public void setModified(boolean modified) { this.modified = modified; }

  @Override public void apply() {
    saveToState(getState());
    modified = false;
  }

  @Override public void reset() {
    loadFromState(getState());
    modified = false;
  }
}
