/*
 * Builds the run configuration editor for a Liquibase run out of seven fragments, each pairing a
 * labeled Swing component with a reset lambda that copies values from `configuration.myOptions`
 * into the component and an apply lambda that writes them back. Text fields store blank input as
 * null, so empty options stay absent, not empty strings. The changelog path and database
 * connection are required through validations that throw `RuntimeConfigurationError`. The
 * remaining fragments start visible only when their option already holds a value. The context and
 * labels fields fill their completion lists from a background read of the project.
 */
package com.intellij.liquibase.orm.run

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.ui.RunConfigurationFragmentedEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.SettingsEditorFragmentType
import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.ui.selectedItemTyped
import com.intellij.jpa.jpb.model.ui.component.DataSourceField
import com.intellij.jpa.jpb.model.ui.component.TextFieldWithAutoCompletionWithPopupButton
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.liquibase.orm.config.LogLevel
import com.intellij.liquibase.orm.gui.ChangeLogField
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBTextField
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.ComponentWithEmptyText
import java.awt.BorderLayout
import java.util.concurrent.Callable

/**
 * `configuration` is used only to supply the project to components built in the fragment builders;
 * reading and writing options goes through the `conf` passed to each lambda.
 */
class LiquibaseConfigurationSettingsEditor(val configuration: LiquibaseRunConfiguration) : RunConfigurationFragmentedEditor<LiquibaseRunConfiguration>(configuration) {
    /**
     * Each builder creates new components on every call, so every field of the editor comes from
     * this list; a new option needs its own builder added here.
     */
    override fun createRunFragments() = listOf(
            getChangeLogPathFragment(),
            getDataSourceIdFragment(),
            getContextFragment(),
            getLabelsFragment(),
            getDefaultSchemaFragment(),
            getLiquibaseSchemaFragment(),
            getLogLevelFragment()
    )

    /**
     * The fragment holds two options, the module and the changelog path; its last lambda returns
     * true, so the field is always shown.
     */
    private fun getChangeLogPathFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        val fragment = SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<ChangeLogField>>(
                "changelogFilePath",
                LiquibaseResourceBundle.message("root.changelog.file"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(ChangeLogField(configuration.project, null).apply {
                    (textField as? ComponentWithEmptyText)?.emptyText?.text = LiquibaseResourceBundle.message("changelog.field.empty.text")
                }, LiquibaseResourceBundle.message("root.changelog.file"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component ->
                    component.component.module = conf.myOptions.module?.let {
                        // A stored module name that no longer resolves gives a null module, and
                        // the field then has no module.
                        ModuleManager.getInstance(project).findModuleByName(it)
                    }
                    // The field takes an empty string when no path is stored, never null.
                    component.component.absolutePath = conf.myOptions.changelogFilePath ?: ""
                },
                { conf, component ->
                    conf.myOptions.module = component.component.module?.name
                    // The check uses the visible text, not `absolutePath`, so input of only
                    // spaces, such as "  ", is stored as null and then fails the required-field
                    // validation.
                    conf.myOptions.changelogFilePath = if (component.component.text.isNotBlank()) component.component.absolutePath else null
                },
                { true }
        )
        // Runs against the configuration after apply, so a path cleared in the field is caught
        // here as null.
        fragment.addValidation {
            if (it.myOptions.changelogFilePath.isNullOrBlank()) {
                // The message reuses the fragment's label, so the error names the same field the
                // user sees.
                throw RuntimeConfigurationError(JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("root.changelog.file")))
            }
        }
        return fragment
    }

    /**
     * Initial visibility is always true; the field is given `loadAllDataSources = true` and its
     * items are filled by `initItems()` before it is wrapped in the label.
     */
    private fun getDataSourceIdFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        val fragment = SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<DataSourceField>>(
                "dataSourceId",
                JpaModelBundle.message("db.connection"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(DataSourceField(
                        configuration.project,
                        loadAllDataSources = true
                ).apply { initItems() }, JpaModelBundle.message("db.connection"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.selectByDataSourceId(conf.myOptions.dataSourceId) },
                { conf, component -> conf.myOptions.dataSourceId = component.component.getSelectedDataSourceId() },
                { true }
        )
        // Reset selects by stored id and apply stores the selected id, so a field with nothing
        // selected leaves the id empty and this check fails.
        fragment.addValidation {
            if (it.myOptions.dataSourceId.isNullOrBlank()) {
                // Reports the missing connection under the same label the fragment shows.
                throw RuntimeConfigurationError(JpaModelBundle.message("field.required", JpaModelBundle.message("db.connection")))
            }
        }
        return fragment
    }

    /**
     * The fragment starts hidden unless a context is stored, and blank text is saved as null, so
     * clearing the field hides nothing but removes the option.
     */
    private fun getContextFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        return SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<TextFieldWithAutoCompletionWithPopupButton>>(
                "context",
                LiquibaseResourceBundle.message("context"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(TextFieldWithAutoCompletionWithPopupButton(configuration.project).also { f ->
                    // Collect the project's contexts in the background and offer them as completion items
                    ReadAction.nonBlocking(Callable { LiquibaseHelper.getInstance(project).findAllContexts(GlobalSearchScope.projectScope(project)) })
                            .inSmartMode(project)
                            .expireWith(f)
                            .coalesceBy(this@LiquibaseConfigurationSettingsEditor, "context")
                            .finishOnUiThread(ModalityState.any()) {
                                // Runs on the UI thread only after the read finishes in smart
                                // mode; `expireWith(f)` drops the result once the field is
                                // disposed, and `coalesceBy` with this editor and the key
                                // "context" merges repeated requests into one.
                                f.setAutoCompletionItems(it)
                            }
                            .submit(AppExecutorUtil.getAppScheduledExecutorService())
                }, LiquibaseResourceBundle.message("context"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.text = conf.myOptions.context ?: "" },
                { conf, component -> conf.myOptions.context = if (component.component.text.isNotBlank()) component.component.text else null },
                { conf -> !conf.myOptions.context.isNullOrEmpty() }
        )
    }

    /**
     * Works like the context fragment but reads and writes `labels` and takes its completion items
     * from `findAllLabels`.
     */
    private fun getLabelsFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        return SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<TextFieldWithAutoCompletionWithPopupButton>>(
                "labels",
                LiquibaseResourceBundle.message("labels"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(TextFieldWithAutoCompletionWithPopupButton(configuration.project).also { f ->
                    // Collect the project's labels in the background and offer them as completion items
                    ReadAction.nonBlocking(Callable { LiquibaseHelper.getInstance(project).findAllLabels(GlobalSearchScope.projectScope(project)) })
                            .inSmartMode(project)
                            .expireWith(f)
                            .coalesceBy(this@LiquibaseConfigurationSettingsEditor, "labels")
                            .finishOnUiThread(ModalityState.any()) {
                                // The coalescing key "labels" differs from "context", so the two
                                // background loads for the same editor are not merged with each
                                // other.
                                f.setAutoCompletionItems(it)
                            }
                            .submit(AppExecutorUtil.getAppScheduledExecutorService())
                }, LiquibaseResourceBundle.message("labels"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.text = conf.myOptions.labels ?: "" },
                { conf, component -> conf.myOptions.labels = if (component.component.text.isNotBlank()) component.component.text else null },
                { conf -> !conf.myOptions.labels.isNullOrEmpty() }
        )
    }

    /**
     * A plain text field with no completion; blank input becomes null, and the fragment starts
     * visible only when a default schema is stored.
     */
    private fun getDefaultSchemaFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        return SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<JBTextField>>(
                "defaultSchema",
                LiquibaseResourceBundle.message("default.schema"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(JBTextField(), LiquibaseResourceBundle.message("default.schema"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.text = conf.myOptions.defaultSchema ?: "" },
                { conf, component -> conf.myOptions.defaultSchema = if (component.component.text.isNotBlank()) component.component.text else null },
                { conf -> !conf.myOptions.defaultSchema.isNullOrEmpty() }
        )
    }

    /**
     * Same handling as the default schema but bound to the separate `liquibaseSchema` option, so
     * the two schemas can differ.
     */
    private fun getLiquibaseSchemaFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        return SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<JBTextField>>(
                "liquibaseSchema",
                LiquibaseResourceBundle.message("liquibase.schema"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(JBTextField(), LiquibaseResourceBundle.message("liquibase.schema"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.text = conf.myOptions.liquibaseSchema ?: "" },
                { conf, component -> conf.myOptions.liquibaseSchema = if (component.component.text.isNotBlank()) component.component.text else null },
                { conf -> !conf.myOptions.liquibaseSchema.isNullOrEmpty() }
        )
    }

    /**
     * The combo box lists every `LogLevel` constant through `EnumComboBoxModel`; reset selects the
     * stored level, apply writes back the typed selection, and the fragment starts visible only
     * when a level is stored.
     */
    private fun getLogLevelFragment(): SettingsEditorFragment<LiquibaseRunConfiguration, *> {
        return SettingsEditorFragment<LiquibaseRunConfiguration, LabeledComponent<ComboBox<LogLevel>>>(
                "logLevel",
                LiquibaseResourceBundle.message("log.level"),
                LiquibaseResourceBundle.message("liquibase"),
                LabeledComponent.create(ComboBox(EnumComboBoxModel(LogLevel::class.java)), LiquibaseResourceBundle.message("log.level"), BorderLayout.WEST),
                SettingsEditorFragmentType.EDITOR,
                { conf, component -> component.component.selectedItem = conf.myOptions.logLevel },
                { conf, component -> conf.myOptions.logLevel = component.component.selectedItemTyped },
                { conf -> conf.myOptions.logLevel != null }
        )
    }
}
