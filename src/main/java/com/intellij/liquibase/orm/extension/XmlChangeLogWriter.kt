/*
 * Writes XML changelogs. Property tags the existing file lacks are put before the first change
 * set, and objectQuotingStrategy is set unless LEGACY. The text is then appended inside an
 * existing file's root tag or saved as a new file. An IncludeInfo in the result lets
 * addIncludeChangeLog later add an include or includeAll tag to the including changelog.
 */
package com.intellij.liquibase.orm.extension

import com.intellij.jpa.jpb.model.core.util.FileUtils
import com.intellij.jpa.jpb.model.util.XmlHelper
import com.intellij.liquibase.core.LiquibaseCreator.ObjectQuotingStrategy
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.ChangeLogCreationResult
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.IncludeInfo
import com.intellij.liquibase.orm.gui.TagModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.text.SemVer
import java.io.File
import liquibase.database.Database

private const val ROOT_END = "</databaseChangeLog>"

class XmlChangeLogWriter(project: Project) : ChangeLogWriterEP(project) {

  override fun supportedFileType(): LiquibaseFileType = LiquibaseFileType.XML

  override fun collectChangeSource(model: TagModel, database: Database?, liquibaseVersion: SemVer?): String? =
    model.xmlTag?.text?.let { XmlHelper.reformatXmlSource(project, it) }

  /** Sets objectQuotingStrategy on the root tag; LEGACY, Liquibase's default, leaves the text as it is. */
  fun getChangeLogText(changeLogSource: String, quotingStrategy: ObjectQuotingStrategy): String =
    if (quotingStrategy === ObjectQuotingStrategy.LEGACY || changeLogSource.contains("objectQuotingStrategy=\"")) changeLogSource
    else changeLogSource.replaceFirst(".xsd\">", ".xsd\" objectQuotingStrategy=\"${quotingStrategy.name}\">")

  override fun writeChangeLogIntoFile(changeLogModel: ChangeLogModel,
                                      changeSource: String,
                                      quotingStrategy: ObjectQuotingStrategy,
                                      propertyTags: List<XmlTag>,
                                      database: Database?): ChangeLogCreationResult<*> {
    val existingFile = getExistingFile(changeLogModel)
    // Properties go before the change sets; those the existing file already has are not repeated.
    val properties = propertyTags.mapNotNull { it.text }.filter { existingFile?.text?.contains(it) != true }
    // The insertion point is the first <changeSet or, when there is none, the root's closing tag;
    // with no properties or neither match the source is used unchanged.
    val at = Regex("<changeSet|$ROOT_END").find(changeSource)?.range?.first
    val source = if (properties.isEmpty() || at == null) changeSource
    else changeSource.substring(0, at) + properties.joinToString("\n    ", postfix = "\n    ") + changeSource.substring(at)
    val text = getChangeLogText(source, quotingStrategy)
    val file = if (existingFile != null) {
      // The new change sets are appended to the existing changelog's root tag.
      val body = text.substringAfter(".xsd\"").substringAfter(">").substringBeforeLast(ROOT_END).trim('\n')
      val oldText = existingFile.text
      // The old text is cut at its last closing root tag and trimmed, then the new body and a
      // closing tag are appended.
      setFileText(existingFile, oldText.substringBeforeLast(ROOT_END).trimEnd() + "\n" + body + "\n" + ROOT_END + "\n")
      existingFile
    } else {
      // The directory is created if needed; file stays null when that fails or the added element
      // is not a PsiFile.
      FileUtils.getOrCreateDir(changeLogModel.getDirectoryAbsolutePath(project), project)
        ?.add(createPsiFile(changeLogModel, text)) as? PsiFile
    }
    val result = ChangeLogCreationResult(file, text)
    val includeChangeLogFile = changeLogModel.getIncludeChangeLogFile(project)
    // IncludeInfo is set only when there is both an including changelog and a written file to
    // point at.
    if (includeChangeLogFile != null && file != null) {
      result.includeInfo = IncludeInfo(includeChangeLogFile, file, changeLogModel.includeContext, changeLogModel.includeAsFolder)
    }
    return result
  }

  /**
   * Adds `<include file>` (or `<includeAll path>` for a folder, once per folder and changelog) with a path
   * relative to the including changelog. An include that is already there is not added again.
   */
  override fun addIncludeChangeLog(includeInfo: IncludeInfo, mainChangeLogToDirMap: Map<String, Set<PsiDirectory>>) {
    val mainFile = includeInfo.includeChangeLogFile
    val mainDir = mainFile.virtualFile?.parent ?: return
    // A blank or missing context adds no attribute; otherwise the context is XML-escaped, e.g. a<b
    // becomes context="a&lt;b".
    val context = includeInfo.includeContext?.takeIf { it.isNotBlank() }?.let { " context=\"${escapeXml(it)}\"" } ?: ""
    val tag = if (includeInfo.includeAsFolder) {
      val dir = includeInfo.file.containingDirectory ?: return
      // The map is keyed by the including changelog's path; if it already lists this directory, no
      // includeAll is added.
      val included = mainChangeLogToDirMap[mainFile.virtualFile!!.path].orEmpty()
      if (included.any { it.virtualFile == dir.virtualFile }) return
      "<includeAll path=\"${relativePath(mainDir, dir.virtualFile)}/\" relativeToChangelogFile=\"true\"$context/>"
    } else {
      val file = includeInfo.file.virtualFile ?: return
      "<include file=\"${relativePath(mainDir, file)}\" relativeToChangelogFile=\"true\"$context/>"
    }
    val text = mainFile.text
    // An identical tag already in the text, or a file with no closing root tag, leaves the file
    // untouched.
    if (text.contains(tag) || !text.contains(ROOT_END)) return
    setFileText(mainFile, text.substringBeforeLast(ROOT_END).trimEnd() + "\n    " + tag + "\n" + ROOT_END + text.substringAfterLast(ROOT_END))
  }

  /**
   * The path is relative to the including changelog's directory and uses '/' separators, e.g. from
   * /p/db to /p/db/changes/a.xml gives changes/a.xml.
   */
  private fun relativePath(fromDir: VirtualFile, to: VirtualFile): String =
    File(fromDir.path).toPath().relativize(File(to.path).toPath()).toString().replace(File.separatorChar, '/')
}
