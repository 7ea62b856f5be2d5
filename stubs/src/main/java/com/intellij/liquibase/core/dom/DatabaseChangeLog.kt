// Stand-in for the IDE host (Liquibase core plug-in): the DOM of a changelog over the XML PSI of its file
package com.intellij.liquibase.core.dom

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class DatabaseChangeLog private constructor(val xmlElement: XmlTag) {
  val includedFiles: List<Include> get() = xmlElement.findSubTags("include").map { Include(it) }
  val includedDirectories: List<IncludeAll> get() = xmlElement.findSubTags("includeAll").map { IncludeAll(it) }
  val changeSets: List<XmlTag> get() = xmlElement.findSubTags("changeSet").toList()
  fun hasChangeSets(): Boolean = changeSets.isNotEmpty()

  private val key: Any get() = xmlElement.containingFile?.virtualFile?.path ?: xmlElement
  override fun equals(other: Any?) = other is DatabaseChangeLog && other.key == key
  override fun hashCode() = key.hashCode()
  override fun toString() = "DatabaseChangeLog(${xmlElement.containingFile?.name})"

  companion object {
    @JvmStatic fun of(file: PsiFile?): DatabaseChangeLog? =
      (file as? XmlFile)?.rootTag?.takeIf { it.localName == "databaseChangeLog" }?.let { DatabaseChangeLog(it) }
  }
}

class GenericValue<T>(private val compute: () -> T) {
  val value: T get() = compute()
}

class Include(val xmlTag: XmlTag) {
  val file: String? get() = xmlTag.getAttributeValue("file")
  val includedChangeLog: GenericValue<DatabaseChangeLog?> = GenericValue {
    file?.let { resolvePath(xmlTag, it, xmlTag.getAttributeValue("relativeToChangelogFile") == "true") }?.let { changeLog(xmlTag, it) }
  }
}

class IncludeAll(val xmlTag: XmlTag) {
  val path: String? get() = xmlTag.getAttributeValue("path")
  val includedChangeLogs: GenericValue<List<DatabaseChangeLog>?> = GenericValue {
    path?.let { resolvePath(xmlTag, it, xmlTag.getAttributeValue("relativeToChangelogFile") == "true") }?.takeIf { it.isDirectory }
      ?.let { dir -> xmlFilesUnder(dir).sortedBy { it.path }.mapNotNull { changeLog(xmlTag, it) } }
  }
}

private fun xmlFilesUnder(dir: VirtualFile): List<VirtualFile> =
  dir.children.flatMap { if (it.isDirectory) xmlFilesUnder(it) else if (it.name.endsWith(".xml")) listOf(it) else emptyList() }

private fun changeLog(from: XmlTag, file: VirtualFile): DatabaseChangeLog? = DatabaseChangeLog.of(PsiManager.getInstance(from.project).findFile(file))

internal fun resolvePath(from: XmlTag, path: String, relative: Boolean): VirtualFile? {
  val dir = from.containingFile?.virtualFile?.parent ?: return null
  val p = path.removePrefix("classpath:").trimStart('/')
  return if (relative) dir.findFileByRelativePath(p) else generateSequence(dir) { it.parent }.firstNotNullOfOrNull { it.findFileByRelativePath(p) }
}
