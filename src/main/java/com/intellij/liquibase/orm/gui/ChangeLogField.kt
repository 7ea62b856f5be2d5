package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.psi.PsiFile
import com.intellij.ui.components.JBTextField
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * A changelog path field with a browse button. The text shows the path relative to the source or
 * resource root that holds the file (as a class-path location), [absolutePath] is the file's full path.
 */
class ChangeLogField private constructor(
  private val project: Project,
  var module: Module?,
  val textField: JBTextField
) : ComponentWithBrowseButton<JBTextField>(textField, null) {

  constructor(project: Project, module: Module?) : this(project, module, JBTextField())

  init {
    addActionListener { chooseFile() }
  }

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  /**
   * Setting shows the path relative to its root when it lies under one; reading resolves the text
   * against the roots, then the project directory. Empty text reads as "".
   */
  var absolutePath: String
    get() {
      val path = text.trim()
      if (path.isEmpty() || File(path).isAbsolute) return path
      return getChangeLogFile(project, path, module)?.virtualFile?.path
        ?: ProjectUtil.guessProjectDir(project)?.let { "${it.path}/$path" }
        ?: path
    }
    set(value) {
      val root = roots().map { it.path + "/" }.filter { value.startsWith(it) }.maxByOrNull { it.length }
      text = root?.let { value.removePrefix(it) } ?: value
    }

  private fun roots() = module?.let { JpbVfsUtil.getModuleSourceRoots(it, LiquibaseManager.sourceTypes) }?.takeIf { it.isNotEmpty() }
    ?: JpbVfsUtil.getProjectSourceRoots(project, LiquibaseManager.sourceTypes)

  private fun chooseFile() {
    val start = absolutePath.takeIf { it.isNotEmpty() }?.let { File(it).parentFile }
      ?: roots().firstOrNull()?.let { File(it.path) }
    val chooser = JFileChooser(start).apply {
      fileFilter = FileNameExtensionFilter("Liquibase changelog", "xml", "yaml", "yml", "json", "sql")
    }
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      absolutePath = chooser.selectedFile.path.replace(File.separatorChar, '/')
    }
  }

  companion object {
    @JvmStatic
    fun getChangeLogFile(project: Project, path: String, module: Module?): PsiFile? =
      LiquibaseManager.getInstance(project).getChangeLogFile(path, module)
  }
}
