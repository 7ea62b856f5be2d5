/*
 * Base dialog that asks the user to pick database types. Its center panel shows a
 * subclass-supplied label above a DbTypeSelectionPanel. Validation fails while no type is checked,
 * and commit writes the selection into the project's DatabaseMigrationConfig state.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.gui.settings.db.DbTypeSelectionPanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBLabel
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

abstract class AbstractDbTypeSelectionDialog(project: Project) : HDialogWrapper(project) {
  /**
   * This is set only in createCenterPanel, so doValidate and commit need that method to have run
   * first.
   */
  private lateinit var dbTypeCheckBoxPanel: DbTypeSelectionPanel

  override fun createCenterPanel(): JComponent {
    val content = JPanel(BorderLayout(0, 8))

    dbTypeCheckBoxPanel = DbTypeSelectionPanel()

    content.add(JBLabel(descriptionText()), BorderLayout.NORTH)
    content.add(dbTypeCheckBoxPanel.content, BorderLayout.CENTER)

    return content
  }

  @NlsContexts.Label
  protected abstract fun descriptionText(): String

  override fun doValidate(): ValidationInfo? {
    // Until at least one type is checked, this error is returned before the base validation runs.
    if (!dbTypeCheckBoxPanel.isAnySelected()) {
      return ValidationInfo(LiquibaseResourceBundle.message("no.select.db.type"))
    } else {
      return super.doValidate()
    }
  }

  /**
   * Subclasses call this to copy the checked types into the config's state object.
   */
  protected fun commit() {
    dbTypeCheckBoxPanel.commit(DatabaseMigrationConfig.getInstance(project).state)
  }
}
