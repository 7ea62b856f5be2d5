/*
 * Lets the user pick an existing change log node from the tree, or a trailing option for a new
 * change log. The combo box holds tree nodes plus one string, all drawn by ChangeLogCellRender.
 * getChangeLogNode reads the choice after the dialog closes.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.tree.DefaultMutableTreeNode

open class SelectChangeLogDialog(
  project: Project, val tree: ChangeLogTree
) : HDialogWrapper(project) {

  /**
   * Assigned in createCenterPanel, which init triggers, so reading it before init throws.
   */
  lateinit var changeLogField: ComboBox<Any>

  init {
    title = LiquibaseResourceBundle.message("choose.change.log")
    init()
  }

  override fun createCenterPanel(): JComponent? {
    changeLogField = ComboBox()
    for (changeLogNode in getChangeLogNodes()) {
      changeLogField.addItem(changeLogNode)
    }
    // Choosing this string entry makes getChangeLogNode return null.
    changeLogField.addItem(LiquibaseResourceBundle.message("select.change.dialog.newChangeLog"))
    changeLogField.renderer = ChangeLogCellRender()
    return createFormBuilder().panel
  }

  open fun createFormBuilder(): FormBuilder {
    return FormBuilder.createFormBuilder()
      .addLabeledComponent(LiquibaseResourceBundle.messageWithColon("change.log"), changeLogField)
  }

  protected open fun getChangeLogNodes(): Collection<DefaultMutableTreeNode> {
    return tree.rootNode.getChildrenNodeByUserObjectType(ChangeLogModel::class.java)
  }

  /**
   * Strings are drawn as they are and change log nodes by file name; any other node is drawn
   * empty.
   */
  open class ChangeLogCellRender : ColoredListCellRenderer<Any?>() {
    override fun customizeCellRenderer(list: JList<out Any?>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {
      if (value is String) {
        append(value)
      }
      else if (value is DefaultMutableTreeNode) {
        val userObject = value.userObject
        if (userObject is ChangeLogModel) {
          append(userObject.fileName)
        }
      }
    }

  }

  fun getChangeLogNode(): DefaultMutableTreeNode? = changeLogField.selectedItem as? DefaultMutableTreeNode
}
