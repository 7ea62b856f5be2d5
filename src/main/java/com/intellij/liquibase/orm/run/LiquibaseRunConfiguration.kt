/*
 * Defines a run configuration that launches a Liquibase update against a database connection known
 * to the project. The Liquibase settings, such as the changelog path and data source id, live in
 * the options object held by the base class and are read through myOptions. The Java launch
 * settings required by CommonJavaRunConfigurationParameters are kept in plain fields on this
 * instance. The settings editor edits this object, and checkConfiguration validates it before a
 * run. getState then passes the configuration to LiquibaseRunProfileState, which builds and starts
 * the process from it.
 */
package com.intellij.liquibase.orm.run

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunConfigurationOptions
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import javax.swing.Icon

class LiquibaseRunConfiguration(
    project: Project,
    factory: LiquibaseConfigurationFactory,
    name: String
) : RunConfigurationBase<LiquibaseRunConfiguration?>(project, factory, name), CommonJavaRunConfigurationParameters {
    /**
     * These launch fields sit outside the options object, so doCopyOptionsFrom does not carry
     * them; any new field of this kind must also be copied by hand in clone.
     */
    private var vmParameters: String? = null
    private var alternativeJrePathEnabled = false
    private var alternativeJrePath: String? = null
    private var programParameters: String? = null
    private var workingDirectory: String? = null
    /**
     * Starts as an empty map, so getEnvs never returns null unless a caller replaces it.
     */
    private var envs: MutableMap<String, String> = mutableMapOf()
    private var passParentEnvs = false


    override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> {
        return LiquibaseConfigurationSettingsEditor(this)
    }

    override fun getOptionsClass(): Class<out RunConfigurationOptions?> {
        return LiquibaseConfigurationOptions::class.java
    }

    /**
     * No run class or package is reported here; the main class the process runs is fixed in
     * LiquibaseRunProfileState.createJavaParameters.
     */
    override fun getRunClass(): String? {
        return null
    }

    override fun getPackage(): String? {
        return null
    }

    /**
     * The cast holds because getOptionsClass names LiquibaseConfigurationOptions, which the base
     * class uses to create its options; changing one without the other makes this throw
     * ClassCastException.
     */
    val myOptions: LiquibaseConfigurationOptions
        get() = options as LiquibaseConfigurationOptions

    /**
     * The copy gets the same project, factory and name, then takes the stored options and the
     * Java launch settings from this instance; the environment map is copied, not shared.
     */
    override fun clone(): LiquibaseRunConfiguration {
        val result = LiquibaseRunConfiguration(
            getProject(),
            factory as LiquibaseConfigurationFactory, name
        )
        result.doCopyOptionsFrom(this)
        result.vmParameters = vmParameters
        result.alternativeJrePathEnabled = alternativeJrePathEnabled
        result.alternativeJrePath = alternativeJrePath
        result.programParameters = programParameters
        result.workingDirectory = workingDirectory
        // A fresh LinkedHashMap keeps the entry order and stops later environment edits on the
        // clone from changing this instance.
        result.envs = LinkedHashMap(envs)
        result.passParentEnvs = passParentEnvs
        return result
    }

    /**
     * Each run builds a new state from the configuration's current settings, for whichever
     * executor started it.
     */
    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
        return LiquibaseRunProfileState(environment, this)

    }


    override fun checkConfiguration() {
        // The base checks run first, then the two required fields below, each raising an error
        // that blocks the run.
        super.checkConfiguration()
        val options = this.myOptions
        val changelogFilePath = options.changelogFilePath
        // A null, empty or whitespace-only path such as "  " counts as missing.
        if (changelogFilePath == null || changelogFilePath.isBlank()) {
            throw RuntimeConfigurationError(
                JpaModelBundle.message(
                    "field.required",
                    LiquibaseResourceBundle.message("root.changelog.file")
                )
            )
        }
        val dataSourceId = options.dataSourceId
        // The id must be non-blank and also resolve to a data source in this project, so an id
        // left behind by a removed connection fails with the same required-field message as an
        // empty one.
        if (dataSourceId == null || dataSourceId.isBlank() || DbPsiFacadeImpl.getInstance(getProject())
                .findDataSource(dataSourceId) == null
        ) {
            throw RuntimeConfigurationError(
                JpaModelBundle.message(
                    "field.required",
                    JpaModelBundle.message("db.connection")
                )
            )
        }
    }

    override fun getIcon(): Icon {
        return AllIcons.Providers.Liquibase
    }

    override fun setVMParameters(value: String?) {
        vmParameters = value
    }

    override fun getVMParameters(): String? {
        return vmParameters
    }

    override fun isAlternativeJrePathEnabled(): Boolean {
        return alternativeJrePathEnabled
    }

    override fun setAlternativeJrePathEnabled(enabled: Boolean) {
        alternativeJrePathEnabled = enabled
    }

    override fun getAlternativeJrePath(): String? {
        return alternativeJrePath
    }

    override fun setAlternativeJrePath(path: String?) {
        alternativeJrePath = path
    }

    override fun setProgramParameters(value: String?) {
        programParameters = value
    }

    override fun getProgramParameters(): String? {
        return programParameters
    }

    override fun setWorkingDirectory(value: String?) {
        workingDirectory = value
    }

    override fun getWorkingDirectory(): String? {
        return workingDirectory
    }

    /**
     * The caller's map is stored as is, not copied, so later changes the caller makes to it show
     * up here.
     */
    override fun setEnvs(envs: MutableMap<String, String>) {
        this.envs = envs
    }

    override fun getEnvs(): MutableMap<String, String> {
        return envs
    }

    override fun setPassParentEnvs(passParentEnvs: Boolean) {
        this.passParentEnvs = passParentEnvs
    }

    override fun isPassParentEnvs(): Boolean {
        return passParentEnvs
    }


}
