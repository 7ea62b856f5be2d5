// Stand-in for the IDE host (platform): the Run executor
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor : Executor {
  override fun getId() = EXECUTOR_ID
  override fun getActionName() = "Run"
  companion object {
    const val EXECUTOR_ID = "Run"
    private val instance = DefaultRunExecutor()
    @JvmStatic fun getRunExecutorInstance(): Executor = instance
  }
}
