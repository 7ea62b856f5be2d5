// Stand-in for the IDE host (platform): run configuration editor built of fragments (all fragments shown one under another)
package com.intellij.execution.ui

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

enum class SettingsEditorFragmentType { EDITOR, COMMAND_LINE }

open class SettingsEditorFragment<S, C : JComponent>(
  val id: String, val name: String?, val group: String?, val editorComponent: C, val type: SettingsEditorFragmentType,
  private val reset: (S, C) -> Unit, private val apply: (S, C) -> Unit, private val initiallyVisible: (S) -> Boolean,
) : SettingsEditor<S>() {
  private val validations = ArrayList<(S) -> Unit>()
  fun addValidation(validation: (S) -> Unit) { validations.add(validation) }
  fun isInitiallyVisible(s: S) = initiallyVisible(s)
  fun validate(s: S) = validations.forEach { it(s) }
  override fun resetEditorFrom(s: S) = reset(s, editorComponent)
  override fun applyEditorTo(s: S) = apply(s, editorComponent)
  override fun createEditor(): JComponent = editorComponent
}

abstract class RunConfigurationFragmentedEditor<S : RunConfiguration>(protected val runConfiguration: S) : SettingsEditor<S>() {
  val project: Project get() = runConfiguration.project
  private val fragments by lazy { createRunFragments() }
  protected abstract fun createRunFragments(): List<SettingsEditorFragment<S, *>>
  /**
   * isInitiallyVisible is never read, so every fragment is added; the platform hides fragments
   * whose initial-visibility check is false until the user turns them on.
   */
  override fun createEditor(): JComponent = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); fragments.forEach { add(it.component) } }
  override fun resetEditorFrom(s: S) = fragments.forEach { it.resetFrom(s) }
  override fun applyEditorTo(s: S) {
    fragments.forEach { it.applyTo(s) }
    try { fragments.forEach { it.validate(s) } } catch (e: RuntimeConfigurationException) { throw ConfigurationException(e.message) }
  }
}
