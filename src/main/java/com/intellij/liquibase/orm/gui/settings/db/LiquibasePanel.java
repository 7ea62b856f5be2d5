package com.intellij.liquibase.orm.gui.settings.db;

import com.intellij.openapi.project.Project;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.event.ActionListener;

/**
 * Base of the settings panels: edits mark the panel modified through {@link #documentListener}
 * and {@link #modifyListener}; {@link #apply()} saves to the state, {@link #reset()} reloads it.
 */
public abstract class LiquibasePanel extends JPanel {
  protected final Project project;
  private boolean modified;

  protected final DocumentListener documentListener = new DocumentListener() {
    @Override public void insertUpdate(DocumentEvent e) { setModified(true); }
    @Override public void removeUpdate(DocumentEvent e) { setModified(true); }
    @Override public void changedUpdate(DocumentEvent e) { setModified(true); }
  };

  protected final ActionListener modifyListener = e -> setModified(true);

  protected LiquibasePanel(Project project) {
    this.project = project;
  }

  public abstract void loadFromState();

  public abstract void saveToState();

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public void apply() {
    saveToState();
    setModified(false);
  }

  public void reset() {
    loadFromState();
    setModified(false);
  }
}
