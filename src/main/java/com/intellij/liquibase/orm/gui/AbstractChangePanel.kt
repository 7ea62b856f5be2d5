package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.editor.PreviewTextEditor
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode

/** The preview's detail panel for one tree node: an optional intention panel above the source editor. */
abstract class AbstractChangePanel(val dialog: ChangeLogPreviewDialog, val changeNode: DefaultMutableTreeNode) : JPanel(BorderLayout(0, 6)) {

  abstract suspend fun init()

  /** Lays the panel out; runs on the EDT. */
  fun init(topPanel: JComponent?, editor: PreviewTextEditor) {
    removeAll()
    topPanel?.let { add(it, BorderLayout.NORTH) }
    add(editor, BorderLayout.CENTER)
    revalidate()
    repaint()
  }

  /**
   * The merge intention for a create or drop change that has an opposite change to merge with, or
   * null when there is none.
   */
  fun createAntagonistChangePanel(tagName: String): JComponent? {
    if (!dialog.tree.isNodeContainsIntentions(changeNode, tagName)) return null
    return when (tagName) {
      "addColumn", "dropColumn" -> MergeColumnChangePanel(dialog, changeNode, tagName == "addColumn")
        .takeIf { it.hasPopupNodes() }?.apply { init() }
      "createTable", "dropTable" -> MergeTableChangePanel(dialog, changeNode, tagName == "createTable").apply { init() }
      "createSequence", "dropSequence" -> MergeSequenceChangePanel(dialog, changeNode, tagName == "createSequence").apply { init() }
      else -> null
    }
  }
}
