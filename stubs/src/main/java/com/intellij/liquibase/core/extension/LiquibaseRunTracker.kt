// Stand-in for the IDE host (Liquibase core plug-in): watches Liquibase runs, keeps their failures and refreshes the changeset history
package com.intellij.liquibase.core.extension

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.exception.LiquibaseStartExceptionsHolder
import com.intellij.liquibase.core.history.LiquibaseHistoryStateService
import com.intellij.openapi.util.Key

object LiquibaseRunTracker {
  @JvmStatic fun attach(env: ExecutionEnvironment, handler: ProcessHandler) {
    val info = LiquibaseRunInfoProvider.EP_NAME.extensionList.firstNotNullOfOrNull { runCatching { it.getInfo(env) }.getOrNull() } ?: return
    // stdout and stderr apart, so that the lines of one stream never break into a message of the other
    val stdout = StringBuffer()
    val stderr = StringBuffer()
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { (if (outputType == ProcessOutputTypes.STDERR) stderr else stdout).append(event.text ?: "") }
      override fun processTerminated(event: ProcessEvent) {
        LiquibaseStartExceptionsHolder.getInstance(info.project).runFinished("$stdout$stderr")
        LiquibaseHistoryStateService.getInstance(info.project).reset()
      }
    })
  }
}
