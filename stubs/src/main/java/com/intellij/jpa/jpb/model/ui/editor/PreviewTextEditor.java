// Stand-in for the IDE host (JPA model): source text preview: a monospaced, editable text area with scroll bars
package com.intellij.jpa.jpb.model.ui.editor;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.Font;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PreviewTextEditor extends JPanel {
  private final Project project;
  private final JTextArea textArea = new JTextArea();

  public PreviewTextEditor(Project project, String text) {
    super(new BorderLayout());
    this.project = project;
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    textArea.setTabSize(4);
    add(new JScrollPane(textArea), BorderLayout.CENTER);
    setText(text);
  }

  public PreviewTextEditor(Project project) { this(project, ""); }

  public Project getProject() { return project; }

  public JTextArea getTextArea() { return textArea; }

  public String getText() { return textArea.getText(); }

  public void setText(String text) {
    textArea.setText(text == null ? "" : text);
    textArea.setCaretPosition(0);
  }
}
