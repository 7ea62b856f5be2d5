/*
 * Reports Liquibase run info for executions whose run profile is a LiquibaseRunConfiguration,
 * scoped to the configured module or to every project module when none is named.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider.LiquibaseRunInfo
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.modules

class LiquibaseUpdateRunInfoProvider : LiquibaseRunInfoProvider {
    override fun getInfo(env: ExecutionEnvironment): LiquibaseRunInfo? {
        val configuration: LiquibaseRunConfiguration =
            env.runProfile as? LiquibaseRunConfiguration ?: return null
        val moduleName: String? = configuration.myOptions.module
        val modules = if (moduleName != null) {
            val module: Module =
                configuration.project.modules.find { (it.name == moduleName) } ?: return null
            listOf(module)
        } else {
            configuration.project.modules.toList()
        }
        return LiquibaseRunInfo(configuration.project, modules, emptyList(), true)
    }
}
