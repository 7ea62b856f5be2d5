/*
 * Shows one check box per distinct node, labelled with the change's name and tag, and returns the
 * nodes still checked when the dialog closes.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.tree.DefaultMutableTreeNode

/** Lists the changes a merge made unnecessary, all checked; the checked ones are to be removed. */
class ChooseUnnecessaryChangesDialog(project: Project, nodes: List<DefaultMutableTreeNode>) : HDialogWrapper(project) {
  /**
   * distinct gives a duplicated node only one box; associateWith keeps the input order for the
   * list and the result.
   */
  private val checkBoxes = nodes.distinct().associateWith { node ->
    val model = node.userObject as? ChangeModel
    // A node whose user object is not a ChangeModel is labelled with its toString.
    JCheckBox(model?.let { "${it.presentableName} (${it.tagName})" } ?: node.userObject.toString(), true)
  }

  init {
    title = LiquibaseResourceBundle.message("unnecessary.changes.title")
    init()
  }

  override fun createCenterPanel(): JComponent {
    val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    checkBoxes.values.forEach { list.add(it) }
    return JPanel(BorderLayout(0, 8)).apply {
      add(JBLabel(LiquibaseResourceBundle.message("unnecessary.changes.description")), BorderLayout.NORTH)
      add(JScrollPane(list), BorderLayout.CENTER)
    }
  }

  /**
   * Nodes come back in list order; the list is empty when every box is unchecked.
   */
  fun getUnnecessaryChangeNodes(): List<DefaultMutableTreeNode> = checkBoxes.filterValues { it.isSelected }.keys.toList()
}
