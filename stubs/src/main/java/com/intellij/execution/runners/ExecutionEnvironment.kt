// Stand-in for the IDE host (platform): one execution of a run profile
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

class ExecutionEnvironment(val executor: Executor, val project: Project, val runProfile: RunProfile, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?) {
  val executionId: Long = ids.incrementAndGet()
  companion object { private val ids = AtomicLong() }
}
