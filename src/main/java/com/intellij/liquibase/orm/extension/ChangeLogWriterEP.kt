package com.intellij.liquibase.orm.extension

import com.intellij.liquibase.core.LiquibaseCreator.ObjectQuotingStrategy
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.ChangeLogCreationResult
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.ChangeSetModel
import com.intellij.liquibase.orm.gui.IncludeInfo
import com.intellij.liquibase.orm.gui.TagModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlTag
import com.intellij.util.text.SemVer
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode
import liquibase.database.Database

/**
 * Writes the changelogs of the preview in one Liquibase file type. The XML form of a change set is
 * built here from the tree; other types convert it.
 */
abstract class ChangeLogWriterEP(protected val project: Project) {

  abstract fun supportedFileType(): LiquibaseFileType

  open fun collectChangeSource(model: TagModel, database: Database?, liquibaseVersion: SemVer?): String? = model.xmlTag?.text

  /**
   * The change set as XML: its attributes from the ChangeSetModel and its child tags in tree
   * order (preconditions first, rollback last).
   */
  open fun collectChangeSetSource(changeSetNode: DefaultMutableTreeNode, database: Database?, liquibaseVersion: SemVer?): String? {
    val model = changeSetNode.userObject as? ChangeSetModel ?: return null
    val attributes = listOf("id" to model.id, "author" to model.author, "dbms" to model.dbms, "labels" to model.labels,
                            "context" to model.context, "failOnError" to model.failOnError?.toString(),
                            "runOnChange" to model.runOnChange?.toString())
      .filter { !it.second.isNullOrBlank() }
      .joinToString("") { " ${it.first}=\"${escapeXml(it.second!!)}\"" }
    val body = (0 until changeSetNode.childCount)
      .mapNotNull { ((changeSetNode.getChildAt(it) as? DefaultMutableTreeNode)?.userObject as? TagModel)?.xmlTag?.text }
      .joinToString("\n") { "        $it" }
    return "    <changeSet$attributes>\n$body\n    </changeSet>"
  }

  open fun convertXmlToCurrentType(changeSource: String, database: Database?): String = changeSource

  /** The whole changelog of a ChangeLogModel node as XML, without objectQuotingStrategy. */
  open fun getSourceFromTree(changeLogNode: DefaultMutableTreeNode, database: Database?): String {
    val changeSets = (0 until changeLogNode.childCount)
      .mapNotNull { collectChangeSetSource(changeLogNode.getChildAt(it) as DefaultMutableTreeNode, database, null) }
    return wrapIntoChangeLog(changeSets.joinToString("\n"))
  }

  abstract fun writeChangeLogIntoFile(changeLogModel: ChangeLogModel,
                                      changeSource: String,
                                      quotingStrategy: ObjectQuotingStrategy,
                                      propertyTags: List<XmlTag>,
                                      database: Database?): ChangeLogCreationResult<*>

  /** Adds the new file to a changelog of this writer's type; types that can't hold an include do nothing. */
  open fun addIncludeChangeLog(includeInfo: IncludeInfo, mainChangeLogToDirMap: Map<String, Set<PsiDirectory>>) {
  }

  /** The file the model names, if it exists already: the new change sets are then added to it. */
  protected fun getExistingFile(changeLogModel: ChangeLogModel): PsiFile? {
    val path = File(changeLogModel.getDirectoryAbsolutePath(project), changeLogModel.fileName).path
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path) ?: return null
    return PsiManager.getInstance(project).findFile(virtualFile)
  }

  /** Replaces the text of an existing changelog and saves it. */
  protected fun setFileText(file: PsiFile, text: String) {
    val documentManager = PsiDocumentManager.getInstance(project)
    val document = documentManager.getDocument(file) ?: return
    document.setText(text)
    documentManager.commitDocument(document)
    FileDocumentManager.getInstance().saveDocument(document)
  }

  protected fun createPsiFile(changeLogModel: ChangeLogModel, text: String): PsiFile =
    PsiFileFactory.getInstance(project).createFileFromText(changeLogModel.fileName, text)

  protected fun wrapIntoChangeLog(body: String): String = """
<?xml version="1.0" encoding="UTF-8"?>
<databaseChangeLog
        xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
        xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
        xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog
                        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd">
$body
</databaseChangeLog>
""".trimStart()

  companion object {
    val EP_NAME: ExtensionPointName<ChangeLogWriterEP> = ExtensionPointName("com.intellij.liquibase.orm.changeLogWriter")

    fun getAll(project: Project): List<ChangeLogWriterEP> = EP_NAME.getExtensionList(project)

    fun getInstance(project: Project, fileType: LiquibaseFileType): ChangeLogWriterEP =
      getAll(project).firstOrNull { it.supportedFileType() == fileType }
        ?: throw IllegalStateException("No changelog writer registered for $fileType")

    fun escapeXml(value: String): String =
      value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
  }
}
