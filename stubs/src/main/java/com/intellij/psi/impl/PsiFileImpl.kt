// Stand-in for the IDE host (platform): PSI files and folders over VirtualFiles; edits of a file on disk are written through at once
package com.intellij.psi.impl

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.ide.highlighter.XmlFileType
import com.intellij.lang.Language
import com.intellij.lang.properties.PropertiesFileType
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.source.xml.XmlFileImpl

/**
 * Every tree change is written straight to the VirtualFile, where platform PSI edits reach the
 * disk only through a committed document and a save.
 */
open class PsiFileImpl(project: Project, private val vfile: VirtualFile, private val type: FileType) : TreePsiElement(), PsiFile {
  init { projectRef = project }
  internal var diskStamp = 0L
  internal var document: DocumentImpl? = null
  @Volatile private var writing = false

  open fun parse(text: String) { addKid(TreePsiElement(text)) }
  fun reparse(text: String) { kids.clear(); parse(text) }
  fun setText(text: String) { reparse(text); save() }

  internal fun treeChanged() = save()
  private fun save() {
    if (!isPhysical || writing) return
    writing = true
    try { vfile.setBinaryContent(text.toByteArray(vfile.charset)); diskStamp = stampOf(vfile) } finally { writing = false }
  }

  override fun getVirtualFile(): VirtualFile = vfile
  override fun getName(): String = vfile.name
  /**
   * Renaming throws UnsupportedOperationException here, where the platform's PsiFile.setName
   * renames the file.
   */
  override fun setName(name: String): PsiElement = throw UnsupportedOperationException("rename $name")
  override fun getContainingDirectory(): PsiDirectory? = vfile.parent?.let { PsiManager.getInstance(project).findDirectory(it) }
  override fun getParent(): PsiDirectory? = containingDirectory
  override fun getContainingFile(): PsiFile = this
  override fun getFileType(): FileType = type
  override fun getLanguage(): Language = (type as? LanguageFileType)?.language ?: Language.ANY
  override fun getOriginalFile(): PsiFile = this
  override fun getFileDocument(): Document = PsiDocumentManager.getInstance(project).getDocument(this)!!
  override fun isPhysical() = vfile.isInLocalFileSystem
  override fun isValid() = vfile.isValid
  override fun isWritable() = vfile.isWritable
  override fun getTextRange() = com.intellij.openapi.util.TextRange(0, length())
  override fun copy(): PsiElement = PsiFileFactory.getInstance(project).createFileFromText(name, type, text)
  override fun delete() { vfile.delete(this) }
  override fun toString() = javaClass.simpleName + ":" + name

  companion object {
    fun stampOf(f: VirtualFile) = f.timeStamp * 31 + f.length
    @JvmStatic fun create(project: Project, vfile: VirtualFile, type: FileType, text: String): PsiFileImpl {
      val f = when (type) {
        is XmlFileType -> XmlFileImpl(project, vfile, type)
        is PropertiesFileType -> PropertiesFileImpl(project, vfile, type)
        is JavaFileType -> JavaFileImpl(project, vfile, type)
        else -> PsiFileImpl(project, vfile, type)
      }
      f.parse(text)
      return f
    }
  }
}

/** The stand-in has no Java parser: a Java file's classes are those the JPA-model stand-in knows in it. */
class JavaFileImpl(project: Project, vfile: VirtualFile, type: FileType) : PsiFileImpl(project, vfile, type), PsiClassOwner {
  override fun getClasses(): Array<PsiClass> = com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch.getInstance(project).getClassesIn(this)
}

class PsiDirectoryImpl(project: Project, private val vfile: VirtualFile) : PsiElementBase(), PsiDirectory {
  private val proj = project
  private val mgr get() = PsiManager.getInstance(proj)
  override fun getProject() = proj
  override fun getVirtualFile() = vfile
  override fun getName(): String = vfile.name
  override fun setName(name: String): PsiElement = throw UnsupportedOperationException("rename $name")
  override fun getParentDirectory(): PsiDirectory? = vfile.parent?.let { mgr.findDirectory(it) }
  override fun getParent(): PsiElement? = parentDirectory
  override fun getContainingFile(): PsiFile? = null
  override fun getSubdirectories(): Array<PsiDirectory> = vfile.children.filter { it.isDirectory }.mapNotNull { mgr.findDirectory(it) }.toTypedArray()
  override fun getFiles(): Array<PsiFile> = vfile.children.filter { !it.isDirectory }.mapNotNull { mgr.findFile(it) }.toTypedArray()
  override fun getChildren(): Array<PsiElement> = arrayOf<PsiElement>(*subdirectories, *files)
  override fun findFile(name: String): PsiFile? = vfile.findChild(name)?.takeIf { !it.isDirectory }?.let { mgr.findFile(it) }
  override fun findSubdirectory(name: String): PsiDirectory? = vfile.findChild(name)?.takeIf { it.isDirectory }?.let { mgr.findDirectory(it) }
  override fun createSubdirectory(name: String): PsiDirectory = mgr.findDirectory(vfile.createChildDirectory(this, name))!!
  override fun add(element: PsiElement): PsiElement {
    val file = element as? PsiFile ?: throw UnsupportedOperationException("add $element to a folder")
    // An existing child of the same name is overwritten here, where the platform refuses to add a
    // file that already exists.
    val child = vfile.findChild(file.name) ?: vfile.createChildData(this, file.name)
    child.setBinaryContent((file.text ?: "").toByteArray(child.charset))
    return mgr.findFile(child)!!
  }
  override fun isValid() = vfile.isValid
  override fun isWritable() = vfile.isWritable
  override fun isPhysical() = true
  override fun delete() = vfile.delete(this)
  override fun equals(other: Any?) = other is PsiDirectoryImpl && other.vfile == vfile
  override fun hashCode() = vfile.hashCode()
  override fun toString() = "PsiDirectory:" + vfile.path
}

class DocumentImpl(private val file: PsiFileImpl?, initial: CharSequence = "") : Document {
  private var own = initial.toString()
  val psiFile: PsiFile? get() = file
  override fun getText(): String = file?.text ?: own
  override fun getCharsSequence(): CharSequence = text
  override fun getTextLength() = text.length
  /**
   * Setting text reparses the PSI file and writes it to disk at once, with none of the platform's
   * document commit step or write-action check.
   */
  override fun setText(text: CharSequence) { if (file != null) file.setText(text.toString()) else own = text.toString() }
  override fun getLineCount(): Int = text.count { it == '\n' } + 1
  override fun getLineNumber(offset: Int): Int { val s = text; var l = 0; for (i in 0 until minOf(offset, s.length)) if (s[i] == '\n') l++; return l }
  override fun getLineStartOffset(line: Int): Int { val s = text; var l = 0; for (i in s.indices) { if (l == line) return i; if (s[i] == '\n') l++ }; return s.length }
  override fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }
}
