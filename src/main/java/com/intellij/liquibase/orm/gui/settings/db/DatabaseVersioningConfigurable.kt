/*
 * Shows the Liquibase settings as two tabs, each backed by a lazily built LiquibasePanel subclass.
 * The configurable's lifecycle calls fan out to both panels: the page counts as modified when
 * either panel is, apply saves each panel and then reloads it, and reset reloads each. Disposal
 * goes through the Disposer for the changes panel. The file also adds a Row helper for the
 * Velocity template help icon.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.core.util.contextHelpCell
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent
import javax.swing.JTabbedPane

/**
 * The Liquibase settings page: common options and changeset templates on one tab, the diff
 * changes and exclusions on the other.
 */
class DatabaseVersioningConfigurable(private val project: Project) : SearchableConfigurable {
  private val commonPanel by lazy { LiquibaseCommonPanel(project) }
  private val changesPanel by lazy { LiquibaseChangesAndExcludePanel(project) }
  /**
   * Reading this getter forces both lazy panels, so isModified, apply and reset build them even if
   * createComponent never ran.
   */
  private val panels: List<LiquibasePanel>
    get() = listOf(commonPanel, changesPanel)

  override fun getId(): String = ID

  override fun getDisplayName(): String = LiquibaseResourceBundle.message("database.versioning.configurable.title")

  override fun createComponent(): JComponent = JTabbedPane().apply {
    addTab(LiquibaseResourceBundle.message("database.versioning.common.tab"), commonPanel)
    addTab(LiquibaseChangesAndExcludePanel.DISPLAY_NAME, changesPanel)
  }

  override fun isModified(): Boolean = panels.any { it.isModified() }

  /** Reloads after saving, so the panels edit copies of the new state again. */
  override fun apply() {
    panels.forEach { it.apply() }
    reset()
  }

  override fun reset() = panels.forEach { it.reset() }

  override fun disposeUIResources() = Disposer.dispose(changesPanel)

  companion object {
    const val ID = "com.intellij.liquibase.orm.gui.settings.db.DatabaseVersioningConfigurable"
  }
}

/**
 * Adds a context help icon to the row, titled with the Velocity template label, that explains the
 * changelog template and links to helpUrl.
 */
fun Row.velocityContextHelpCell(helpUrl: String) {
    contextHelpCell(
        JpaModelBundle.message("velocity.template"),
        LiquibaseResourceBundle.message("changelog.velocity.template.description"),
        helpUrl
    )
}
