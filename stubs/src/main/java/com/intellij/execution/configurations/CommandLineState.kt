// Stand-in for the IDE host (platform): run states that start a process (Java: from JavaParameters)
package com.intellij.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

abstract class CommandLineState protected constructor(val environment: ExecutionEnvironment) : RunProfileState {
  protected abstract fun startProcess(): ProcessHandler
  /**
   * Returns the process handler rather than the platform's execution result, and attaches the
   * plugin's run tracker before start is notified, which the platform class does not do.
   */
  override fun execute(executor: Executor): ProcessHandler = startProcess().also { com.intellij.liquibase.core.extension.LiquibaseRunTracker.attach(environment, it); it.startNotify() }
}

abstract class JavaCommandLineState protected constructor(environment: ExecutionEnvironment) : CommandLineState(environment) {
  private var params: JavaParameters? = null
  protected abstract fun createJavaParameters(): JavaParameters
  val javaParameters: JavaParameters get() = params ?: createJavaParameters().also { params = it }
  open fun isReadActionRequired(): Boolean = true
  override fun startProcess(): OSProcessHandler {
    val cl = javaParameters.toCommandLine()
    println(cl.commandLineString)
    return OSProcessHandler(cl.createProcess(), cl.commandLineString, javaParameters.charset ?: Charsets.UTF_8)
  }
}
