/*
 * Shows a stack trace in a read-only text area inside a scrollable dialog of 800 by 500 scaled
 * units.
 */
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** Shows an exception's stack trace, read-only and scrollable. */
class StackTraceDialog(project: Project, private val stackTrace: String, title: String) : HDialogWrapper(project) {
  init {
    this.title = title
    init()
  }

  override fun createCenterPanel(): JComponent {
    val textArea = JTextArea(stackTrace).apply {
      isEditable = false
      // Puts the caret on the first line, so the trace is shown from its start.
      caretPosition = 0
    }
    // JBUI.size scales the size with the IDE's UI scale.
    return JScrollPane(textArea).apply { preferredSize = JBUI.size(800, 500) }
  }
}
