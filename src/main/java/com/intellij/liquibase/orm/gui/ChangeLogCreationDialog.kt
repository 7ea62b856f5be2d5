/*
 * Dialog for creating a new Liquibase changelog file that adds a file-type choice to the generic
 * source-file creation form. The choices come from the file types of all registered changelog
 * writers, and the last stored type is preselected. On save, the chosen directory and file type go
 * back into project config for next time. The new file's extension follows the selected type.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.component.CreationSourceFileDialog
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.psi.PsiDirectory
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent

open class ChangeLogCreationDialog : CreationSourceFileDialog {

    private lateinit var fileTypeComboBox: ComboBox<LiquibaseFileType>

    constructor(
        project: Project,
        directoryPath: String,
        selectedResourcesDir: PsiDirectory? = null
    ): super(project, directoryPath, selectedResourcesDir) {
        title = LiquibaseResourceBundle.message("new.liquibase.database.change.log")
    }

    override fun createCenterPanel(): JComponent? {
        // The combo is built before calling super; initFormBuilder and getFileType read this
        // lateinit field and would throw if it were never set. distinct collapses writers that
        // share a file type.
        fileTypeComboBox = ComboBox(ChangeLogWriterEP.getAll(project).map { it.supportedFileType() }.distinct().toTypedArray())
        fileTypeComboBox.selectedItem = getLastSelectedFileType()
        return super.createCenterPanel()
    }

    override fun initFormBuilder(formBuilder: FormBuilder) {
        formBuilder
            .addLabeledComponent(
                LiquibaseResourceBundle.messageWithColon("source.root"),
                sourceRootField
            )
            .addLabeledComponent(
                LiquibaseResourceBundle.messageWithColon("directory"),
                directoryField
            )
            .addLabeledComponent(
                LiquibaseResourceBundle.messageWithColon("file.name"),
                fileNameField
            )
            .addLabeledComponent(
                LiquibaseResourceBundle.messageWithColon("file.type"),
                fileTypeComboBox
            )
    }

    /**
     * The default name is generated for the resolved directory's path, which is passed as null
     * when no directory is resolved.
     */
    override fun getInitFileName(completedDirectory: PsiDirectory?): String {
        return LiquibaseHelper.getInstance(project)
            .generateChangeLogName(completedDirectory?.virtualFile?.path, emptyList())
    }

    override fun getLastSelectedDirectoryPath(): String? {
        return DiffGenerationConfig.getInstance(project).liquibaseDirectory
    }

    private fun getLastSelectedFileType(): LiquibaseFileType {
        return DatabaseMigrationConfig.getInstance(project).state.liquibaseFileType
    }

    override fun saveSettings() {
        // The directory text is stored trimmed, so stray spaces are not saved in the config.
        DiffGenerationConfig.getInstance(project).liquibaseDirectory = directoryField.text.trim()
        DatabaseMigrationConfig.getInstance(project).state.liquibaseFileType = getFileType()
    }

    override fun duplicateFileErrorMsg(): String? {
        return LiquibaseResourceBundle.message("Validation.changeLogFileExists")
    }

    /**
     * Falls back to XML when nothing is selected or the selection is not a LiquibaseFileType.
     */
    fun getFileType() = (fileTypeComboBox.selectedItem as? LiquibaseFileType) ?: LiquibaseFileType.XML

    /**
     * Uses the first listed extension of the chosen type, so the type must list at least one
     * extension or first() throws.
     */
    override fun getFileExt() = getFileType().fileExtensions.first()

}
