// Stand-in for the IDE host (platform): Java run state bound to its configuration
package com.intellij.execution.application

import com.intellij.execution.configurations.JavaCommandLineState
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment

abstract class BaseJavaApplicationCommandLineState<T : RunProfile>(environment: ExecutionEnvironment, val configuration: T) : JavaCommandLineState(environment)
