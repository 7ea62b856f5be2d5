// Stand-in for the IDE host (Liquibase core plug-in): extension point that tells whether a run is a Liquibase run
package com.intellij.liquibase.core.extension

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface LiquibaseRunInfoProvider {
  fun getInfo(env: ExecutionEnvironment): LiquibaseRunInfo?

  class LiquibaseRunInfo(
    val project: Project, val modules: List<Module>, val commands: List<String>, val noUpdateCommands: Boolean, val dropAll: Boolean = false,
  )

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LiquibaseRunInfoProvider>("com.intellij.liquibase.core.runInfoProvider")
  }
}
