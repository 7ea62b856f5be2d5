/*
 * Builds and starts the Java process that runs the Liquibase command-line main class with the
 * update command. createJavaParameters sets the main class, the project SDK and the project's
 * runtime library classpath. initParams then appends program arguments from the configuration
 * options and from the local form of the chosen data source. startProcess attaches a listener that
 * calls refreshDataSource for the configured data source when the process ends.
 */
package com.intellij.liquibase.orm.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.execution.application.BaseJavaApplicationCommandLineState
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javaee.jpa.jpb.model.db.DataStoreUtils
import com.intellij.javaee.jpa.jpb.model.db.refreshDataSource
import com.intellij.liquibase.orm.LiquibaseCommandManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Path
import liquibase.command.CommonArgumentNames

class LiquibaseRunProfileState(
    environment: ExecutionEnvironment,
    configuration: LiquibaseRunConfiguration
) :
    BaseJavaApplicationCommandLineState<LiquibaseRunConfiguration>(environment, configuration) {
    /**
     * Read from the environment on each access rather than stored.
     */
    private val project: Project
        get() = environment.project

    override fun startProcess(): OSProcessHandler {
        // The base class builds the command line through createJavaParameters and starts the
        // process before the listener is attached.
        val processHandler = super.startProcess()
        // Refresh the data source once the update process has finished
        processHandler.addProcessListener(object  : ProcessListener {
            override fun processTerminated(event: ProcessEvent) {
                // Fires on every termination, whether the update succeeded, failed or was stopped;
                // the !! throws if the data source id is null at that point.
                refreshDataSource(project, configuration.myOptions.dataSourceId!!)
            }
        })
        return processHandler
    }

    /**
     * False lets the base class build the parameters without wrapping that work in a read action.
     */
    override fun isReadActionRequired(): Boolean {
        return false
    }


    protected override fun createJavaParameters(): JavaParameters {
        val params = JavaParameters()
        params.mainClass = "liquibase.integration.commandline.Main"
        params.jdk = ProjectRootManager.getInstance(project).projectSdk
        params.setDefaultCharset(project)


        // Only library classes in runtime scope are added, not module output; the changelog's own
        // classpath entry is added in initParams.
        OrderEnumerator.orderEntries(project).librariesOnly().runtimeOnly().classes()
            .collectPaths(params.classPath)
        params.vmParametersList.add("-Dliquibase.secureParsing=false")
        initParams(params)


        return params
    }


    private fun initParams(javaParams: JavaParameters) {

        val params: ParametersList = javaParams.getProgramParametersList()

        val options = this.configuration.myOptions
        // Each early return below ends argument building where it stands, so a missing changelog
        // path, file or resolved info leaves out every later argument, including the update
        // command.
        val changelogFilePath = options.changelogFilePath ?: return

        val filePath: Path = NioPathUtil.toNioPathOrNull(changelogFilePath) ?: return
        val changelogFile = VfsUtil.findFile(filePath, false) ?: return
        // The resolved info supplies both the classpath entry added to the JVM and the changelog
        // path passed to Liquibase.
        val info: LiquibaseCommandManager.ChangeLogInfo =
            LiquibaseCommandManager.getInstance(project).resolveChangeLogInfo(changelogFile) ?: return
        javaParams.classPath.add(info.changeLogClassPath)
        params.add("--" + CommonArgumentNames.CHANGELOG_FILE.argumentName, info.changeLogPath)

        // Each optional filter or schema argument is added only when its value is non-blank, in
        // this fixed order.
        options.context?.takeIf { it.isNotBlank() }?.let {
            params.add("--contexts", it)
        }
        options.labels?.takeIf { it.isNotBlank() }?.let {
            params.add("--labels", it)
        }
        options.defaultSchema?.takeIf { it.isNotBlank() }?.let {
            params.add("--defaultSchemaName", it)
        }
        options.liquibaseSchema?.takeIf { it.isNotBlank() }?.let {
            params.add("--liquibaseSchemaName", it)
        }
        // The log level is passed as its enum constant's name.
        options.logLevel?.let {
            params.add("--logLevel", it.name)
        }

        // If the id does not resolve, or no local data source is produced, building stops after
        // the changelog and option arguments, with no connection arguments and no command.
        val localDataSource = DbPsiFacadeImpl.getInstance(project).findDataSource(options.dataSourceId!!)?.let {
            DataSourceFun.getLocalDataSource(
                it
            )
        } ?: return


        // The return inside the call means a null URL stops before anything for it is added.
        params.add("--" + CommonArgumentNames.URL.argumentName, localDataSource.url ?: return)
        localDataSource.username?.takeIf { it.isNotBlank() }?.let {
            params.add("--" + CommonArgumentNames.USERNAME.argumentName, it)
        }
        val password = DataStoreUtils.getDataSourcePassword(project, localDataSource, true)
        password?.toString()?.takeIf { it.isNotBlank() }?.let {
            params.add("--" + CommonArgumentNames.PASSWORD.argumentName, it)
        }
        params.add("--driver", localDataSource.driverClass)

        // The command is added last so that all options come before it.
        params.add("update")

    }


}
