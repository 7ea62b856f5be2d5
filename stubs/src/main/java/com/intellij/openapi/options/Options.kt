// Stand-in for the IDE host (platform UI): settings errors, settings editors and the settings dialog
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.event.ActionEvent
import java.util.function.Predicate
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent

class ConfigurationException(message: String?) : Exception(message)

abstract class SettingsEditor<S> {
  private var editor: JComponent? = null

  val component: JComponent get() = editor ?: createEditor().also { editor = it }

  protected abstract fun resetEditorFrom(s: S)

  @Throws(ConfigurationException::class)
  protected abstract fun applyEditorTo(s: S)

  protected abstract fun createEditor(): JComponent

  fun resetFrom(s: S) {
    component
    resetEditorFrom(s)
  }

  @Throws(ConfigurationException::class)
  fun applyTo(s: S) = applyEditorTo(s)
}

open class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean = ConfigurableDialog(project, configurable).showAndGet()

  fun showSettingsDialog(project: Project, filter: Predicate<Configurable>, consumer: ((Configurable) -> Unit)?) {
    // Only project-level pages are searched, and the first match opens alone in its own dialog;
    // the IDE opens its full settings dialog with that page selected.
    val page = ExtensionPointName<Configurable>("com.intellij.projectConfigurable").getExtensionList(project).firstOrNull { filter.test(it) }
    if (page == null) {
      println("[settings] no settings page matches")
      return
    }
    val dialog = ConfigurableDialog(project, page)
    consumer?.invoke(page)
    dialog.show()
  }

  companion object {
    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}

private class ConfigurableDialog(val project: Project?, val configurable: Configurable) : DialogWrapper(project) {
  init {
    title = configurable.displayName
    init()
  }

  override fun createCenterPanel(): JComponent = configurable.createComponent().also { configurable.reset() }

  override fun createExtraActions(): Array<Action> = arrayOf(object : AbstractAction("Apply") {
    override fun actionPerformed(e: ActionEvent?) { applyChanges() }
  })

  private fun applyChanges(): Boolean = try {
    if (configurable.isModified) {
      configurable.apply()
      project?.save()
      println("[settings] applied " + configurable.displayName)
    }
    setErrorText(null)
    true
  } catch (e: ConfigurationException) {
    setErrorText(e.message)
    false
  }

  override fun doOKAction() {
    if (applyChanges()) super.doOKAction()
  }

  override fun dispose() = configurable.disposeUIResources()
}
