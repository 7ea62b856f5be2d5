/*
 * Holds the settings for a new Liquibase changelog: file name, module, directory, an optional
 * changelog to include it into, file type, save target and database details. Callers set the
 * mutable fields, then resolve the include changelog to a PsiFile or turn the save choice into a
 * directory path.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.ide.scratch.ScratchFileService
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiFile
import com.jgoodies.binding.beans.Model

class ChangeLogModel(@NlsSafe var fileName: String) : Model() {

    var module: Module? = null
    var directory: String = ""
    var includeChangeLogPath: String? = null
    var includeContext: String? = null
    var includeAsFolder: Boolean = false
    var fileType: LiquibaseFileType? = null
    var saveType: SaveType = SaveType.File
    var dbConnection: DataStore? = null
    var dbType: DbType? = null

    override fun toString(): String {
        return "${this::class.simpleName}(${fileName})"
    }

    /**
     * Returns null without any lookup when the include path is null or blank; otherwise resolution
     * is delegated to ChangeLogField, scoped by the current module, which may be null.
     */
    fun getIncludeChangeLogFile(project: Project): PsiFile? {
        val includePath = this.includeChangeLogPath
        if (includePath.isNullOrBlank()) return null
        return ChangeLogField.getChangeLogFile(project, includePath, module)
    }

    /**
     * Only Scratch ignores the directory field. Every other save type, Clipboard and
     * DatabaseConsole included, returns directory as stored, which is empty until set.
     */
    fun getDirectoryAbsolutePath(project: Project): String {
        if (saveType == SaveType.Scratch) {// Scratch files live under the scratch root
            return ScratchFileService.getInstance().getRootPath(ScratchRootType.getInstance())
        } else {
            return directory
        }
    }

    enum class SaveType {
        File, Scratch, Clipboard, DatabaseConsole;

        /**
         * Two-word constants get a spaced label; the rest show their constant name.
         */
        override fun toString(): String {
            return when (this) {
                File -> this.name
                Scratch -> "Scratch File"
                Clipboard -> this.name
                DatabaseConsole -> "Database Console"
            }
        }
    }
}
