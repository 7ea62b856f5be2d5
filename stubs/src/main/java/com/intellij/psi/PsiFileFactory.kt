// Stand-in for the IDE host (platform): PSI files made from text (not on disk)
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.psi.impl.PsiFileImpl

/**
 * With a Language, the file type is looked up only among the xml, properties and java types, else
 * taken from the name's extension.
 */
class PsiFileFactory(private val project: Project) {
  fun createFileFromText(name: String, type: FileType, text: CharSequence): PsiFile =
    PsiFileImpl.create(project, LightVirtualFile(name, text), type, text.toString())
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile {
    val mgr = FileTypeManager.getInstance()
    val type = listOf("xml", "properties", "java").map { mgr.getFileTypeByExtension(it) }.firstOrNull { (it as? LanguageFileType)?.language == language }
      ?: mgr.getFileTypeByFileName(name)
    return createFileFromText(name, type, text)
  }
  fun createFileFromText(name: String, text: String): PsiFile = createFileFromText(name, FileTypeManager.getInstance().getFileTypeByFileName(name), text)
  companion object {
    @JvmStatic fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
  }
}
