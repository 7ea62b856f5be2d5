// Stand-in for the IDE host (platform): the "Run/Debug Configurations" dialog (the project's configurations beside the chosen one's editor; Apply, Run, "+" adds one)
package com.intellij.execution.impl

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.*

open class ProjectRunConfigurationConfigurable(val project: Project) {
  open fun getInitialSelectedConfiguration(): RunnerAndConfigurationSettings? = RunManager.getInstance(project).selectedConfiguration
}

class EditConfigurationsDialog @JvmOverloads constructor(private val project: Project, private val configurable: ProjectRunConfigurationConfigurable = ProjectRunConfigurationConfigurable(project), private val selected: Any? = null) : DialogWrapper(project) {
  private val runManager = RunManager.getInstance(project)
  private val model = DefaultListModel<RunnerAndConfigurationSettings>().apply { runManager.allSettings.forEach { addElement(it) } }
  private val list = JList(model)
  private val editorPanel = JPanel(BorderLayout())
  private var editor: SettingsEditor<RunConfiguration>? = null

  init {
    title = "Run/Debug Configurations"
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    list.addListSelectionListener { if (!it.valueIsAdjusting) showEditor() }
    init()
    list.setSelectedValue(configurable.getInitialSelectedConfiguration(), true)
  }

  override fun createCenterPanel(): JComponent {
    val add = JButton("+").apply { addActionListener { addMenu().show(this, 0, height) } }
    val left = JPanel(BorderLayout()).apply { add(add, BorderLayout.NORTH); add(JScrollPane(list), BorderLayout.CENTER); preferredSize = Dimension(220, 360) }
    return JPanel(BorderLayout(8, 0)).apply { add(left, BorderLayout.WEST); add(editorPanel, BorderLayout.CENTER) }
  }

  override fun createExtraActions(): Array<Action> = arrayOf(
    object : AbstractAction("Apply") { override fun actionPerformed(e: ActionEvent?) { applyChanges() } },
    object : AbstractAction("Run") {
      override fun actionPerformed(e: ActionEvent?) {
        val settings = list.selectedValue ?: return
        if (!applyChanges()) return
        close(OK_EXIT_CODE)
        ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance())
      }
    })

  override fun show() {
    // Prints every configuration name to stdout, with '*' on the selected one, which the IDE's
    // dialog does not do.
    println("[Edit Configurations] " + runManager.allSettings.joinToString { (if (it == list.selectedValue) "*" else "") + it.name })
    super.show()
  }

  override fun doOKAction() {
    if (applyChanges()) super.doOKAction()
  }

  @Suppress("UNCHECKED_CAST")
  private fun showEditor() {
    setErrorText(null)
    editorPanel.removeAll()
    editor = list.selectedValue?.let { s ->
      (s.configuration.configurationEditor as SettingsEditor<RunConfiguration>).also { it.resetFrom(s.configuration); editorPanel.add(it.component, BorderLayout.NORTH) }
    }
    editorPanel.revalidate()
    editorPanel.repaint()
  }

  /** The editor is applied to a copy first, so a refused edit leaves the stored configuration as it was. */
  private fun applyChanges(): Boolean {
    val settings = list.selectedValue ?: return true
    val editor = editor ?: return true
    return try {
      editor.applyTo(settings.configuration.clone())
      editor.applyTo(settings.configuration)
      runManager.save()
      println("[Edit Configurations] applied " + settings.name)
      setErrorText(null)
      true
    } catch (e: ConfigurationException) {
      setErrorText(e.message)
      false
    }
  }

  private fun addMenu() = JPopupMenu().apply {
    for (type in ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList) {
      for (factory in type.configurationFactories.filter { it.isApplicable(project) }) {
        add(JMenuItem(type.displayName, factory.getIcon())).addActionListener {
          val base = factory.createTemplateConfiguration(project).name
          val name = (sequenceOf(base) + generateSequence(1) { it + 1 }.map { "$base ($it)" }).first { runManager.findConfigurationByName(it) == null }
          val settings = runManager.createConfiguration(name, factory)
          // The new configuration is registered and saved at once, so Cancel does not undo it,
          // unlike the IDE's dialog, which keeps additions until Apply or OK.
          runManager.addConfiguration(settings)
          runManager.save()
          model.addElement(settings)
          list.setSelectedValue(settings, true)
        }
      }
    }
  }
}
