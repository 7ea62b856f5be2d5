/*
 * Settings page for custom type mappings. It hands the modification check, apply, reset and new
 * mapping entries to a single panel. The panel is built lazily, so the first call to any of these
 * methods creates it, even before the page is shown.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.help.JpaHelpConstants
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project

import javax.swing.JComponent

class TypeMappingsConfigurable(val project: Project) : Configurable, SearchableConfigurable {
  val panel: DatabaseMigrationPanel by lazy { DatabaseMigrationPanel(project) }

  override fun getDisplayName(): String = DISPLAY_NAME

  override fun getHelpTopic(): String {
    return JpaHelpConstants.PluginDoc.customTypeMappings
  }

  override fun getId(): String {
    return ID
  }

  override fun createComponent(): JComponent = panel

  override fun isModified(): Boolean = panel.isModified()

  override fun apply() = panel.apply()

  override fun reset() = panel.reset()

  /**
   * Both values may be null and are forwarded unchanged; calling this before the page is opened
   * still builds the panel.
   */
  fun addMappingType(dbTypeId: String?, javaClass: String?) {
    panel.addMappingType(dbTypeId, javaClass)
  }

  companion object {
    /**
     * Fixed identifier the settings system uses to locate this page.
     */
    val ID : String = "com.intellij.jpa.jpb.model.ui.settings.db.TypeMappingsConfigurable"
    val DISPLAY_NAME: String = LiquibaseResourceBundle.message("typeMappings.configurable.title")
  }
}
