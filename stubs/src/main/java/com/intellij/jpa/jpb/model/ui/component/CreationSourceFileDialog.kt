// Stand-in for the IDE host (JPA model): "new file" dialog: source root, directory under it and file name, checked for duplicates
package com.intellij.jpa.jpb.model.ui.component

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.util.ui.FormBuilder
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import java.io.File
import javax.swing.JComponent
import javax.swing.JTextField

abstract class CreationSourceFileDialog(
  project: Project,
  private val initialDirectoryPath: String,
  private val selectedDirectory: PsiDirectory?,
) : HDialogWrapper(project) {
  private val roots: List<VirtualFile> =
    JpbVfsUtil.getProjectSourceRoots(project, JavaModuleSourceRootTypes.RESOURCES).toList().ifEmpty { listOfNotNull(project.guessProjectDir()) }

  val sourceRootField = ComboBox(roots.map { it.path }.toTypedArray())
  val directoryField = JTextField(30)
  val fileNameField = JTextField(30)

  init {
    init()
  }

  override fun createCenterPanel(): JComponent? {
    val start = selectedDirectory?.virtualFile?.path ?: getLastSelectedDirectoryPath()?.takeIf { it.isNotBlank() } ?: initialDirectoryPath
    val root = roots.firstOrNull { start.startsWith(it.path + "/") || start == it.path }
    if (root != null) sourceRootField.selectedItem = root.path
    directoryField.text = if (root != null) start.removePrefix(root.path).trimStart('/') else start
    fileNameField.text = getInitFileName(resolvedDirectory())
    val builder = FormBuilder.createFormBuilder()
    initFormBuilder(builder)
    return builder.panel
  }

  open fun initFormBuilder(formBuilder: FormBuilder) {
    formBuilder.addLabeledComponent("Source root:", sourceRootField).addLabeledComponent("Directory:", directoryField)
      .addLabeledComponent("File name:", fileNameField)
  }

  abstract fun getInitFileName(completedDirectory: PsiDirectory?): String

  open fun getLastSelectedDirectoryPath(): String? = null

  open fun saveSettings() {}

  open fun duplicateFileErrorMsg(): String? = "A file with this name already exists"

  abstract fun getFileExt(): String

  val directoryPath: String
    get() {
      val dir = directoryField.text.trim()
      return if (File(dir).isAbsolute) dir else File(sourceRootField.selectedItem?.toString() ?: "", dir).path
    }

  val fileName: String
    get() = fileNameField.text.trim().let { if (it.endsWith(".${getFileExt()}")) it else "$it.${getFileExt()}" }

  private fun resolvedDirectory(): PsiDirectory? =
    com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(directoryPath)?.let { PsiManager.getInstance(project).findDirectory(it) }

  override fun doValidate(): ValidationInfo? = when {
    fileNameField.text.isBlank() -> ValidationInfo("File name must not be empty", fileNameField)
    File(directoryPath, fileName).exists() -> ValidationInfo(duplicateFileErrorMsg() ?: "File exists", fileNameField)
    else -> super.doValidate()
  }

  override fun doOKAction() {
    saveSettings()
    super.doOKAction()
  }
}
