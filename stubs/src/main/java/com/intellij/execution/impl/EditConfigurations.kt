// Stand-in for the IDE host (platform): the "Edit Configurations" dialog (a list of the project's configurations; Run starts the chosen one)
package com.intellij.execution.impl

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.*

open class ProjectRunConfigurationConfigurable(val project: Project) {
  open fun getInitialSelectedConfiguration(): RunnerAndConfigurationSettings? = RunManager.getInstance(project).selectedConfiguration
}

class EditConfigurationsDialog @JvmOverloads constructor(private val project: Project, private val configurable: ProjectRunConfigurationConfigurable = ProjectRunConfigurationConfigurable(project), private val selected: Any? = null) {
  fun show() {
    val all = RunManager.getInstance(project).allSettings
    val initial = configurable.getInitialSelectedConfiguration()
    if (GraphicsEnvironment.isHeadless()) {
      println("[Edit Configurations] " + all.joinToString { (if (it == initial) "*" else "") + it.name })
      return
    }
    val list = JList(all.toTypedArray()).apply { setSelectedValue(initial, true) }
    val dialog = JDialog(null as JFrame?, "Run/Debug Configurations", true)
    val run = JButton("Run").apply { addActionListener { dialog.dispose(); list.selectedValue?.let { ProgramRunnerUtil.executeConfiguration(it, DefaultRunExecutor.getRunExecutorInstance()) } } }
    val close = JButton("Close").apply { addActionListener { dialog.dispose() } }
    dialog.contentPane.add(JScrollPane(list), BorderLayout.CENTER)
    dialog.contentPane.add(JPanel().apply { add(run); add(close) }, BorderLayout.SOUTH)
    dialog.setSize(420, 300)
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
  }
}
