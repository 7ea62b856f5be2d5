/*
 * Builds Liquibase run info from a Maven or Gradle run by reading its command line. An update or
 * rollback command gives dropAll false, and dropAll gives true. Any other command returns null, so
 * the provider does not apply to it.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jpa.jpb.model.core.es.BuildSystem
import com.intellij.jpa.jpb.model.core.es.ExternalSystemInfo
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider
import com.intellij.openapi.project.modules

class LiquibaseBuildSystemRunInfoProvider : LiquibaseRunInfoProvider {

  override fun getInfo(env: ExecutionEnvironment): LiquibaseRunInfoProvider.LiquibaseRunInfo? {
    val systemInfo = ExternalSystemInfo.getCommandInfo(env) ?: return null

    val command = systemInfo.command

    // Maven commands must also contain "liquibase", while Gradle commands need only the plain task
    // substring. Update and rollback are checked first, so "liquibase:update" gives false even if
    // ":dropAll" also appears.
    val dropAll = when (systemInfo.buildSystem) {
      BuildSystem.MAVEN -> {
        if (command.contains("liquibase")) {
          when {
            command.contains(":update") || command.contains(":rollback") -> false
            command.contains(":dropAll") -> true
            else -> return null
          }
        }
        else return null
      }
      BuildSystem.GRADLE -> {
        when {
          command.contains("update") || command.contains("rollback") -> false
          command.contains("dropAll") -> true
          else -> return null
        }
      }
    }

    return env.project.let {
      LiquibaseRunInfoProvider.LiquibaseRunInfo(
        project = it,
        modules = systemInfo.modules.takeIf { modules -> modules.isNotEmpty() } ?: it.modules.toList(),
        commands = emptyList(),
        noUpdateCommands = true,
        dropAll = dropAll
      )
    }
  }

}
