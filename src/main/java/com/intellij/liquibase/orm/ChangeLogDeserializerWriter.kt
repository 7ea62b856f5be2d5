/*
 * Converts Liquibase XML changelog text into another changelog format: the XML is parsed in memory
 * by Liquibase's XML parser, and the resulting change sets are written out by the serializer a
 * subclass supplies. Single changes and change sets are first wrapped into a synthetic XML
 * changelog, converted, and then passed to subclass hooks that may strip the wrapper again.
 * Building source from the tree goes through an XML writer, so XML is the intermediate form for
 * every path. writeChangeLogIntoFile injects the quoting strategy, converts the text and builds a
 * PsiFile through createFileFromContent. It passes that file to writeToFile and attaches include
 * info when the model names an include changelog.
 */
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.util.FileUtils
import com.intellij.liquibase.core.LiquibaseCreator.ObjectQuotingStrategy
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.liquibase.orm.extension.XmlChangeLogWriter
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.IncludeInfo
import com.intellij.liquibase.orm.gui.TagModel
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.xml.XmlTag
import com.intellij.util.text.SemVer

import java.io.ByteArrayOutputStream

import javax.swing.tree.DefaultMutableTreeNode

import liquibase.Contexts
import liquibase.LabelExpression
import liquibase.changelog.ChangeLogParameters
import liquibase.database.Database
import liquibase.database.core.MockDatabase
import liquibase.parser.core.xml.XMLChangeLogSAXParser
import liquibase.sdk.resource.MockResourceAccessor
import liquibase.serializer.ChangeLogSerializer

abstract class ChangeLogDeserializerWriter(project: Project) : ChangeLogWriterEP(project) {
  /**
   * XML writer that builds changelog text from the tree in getSourceFromTree.
   */
  private val xmlWriter = XmlChangeLogWriter(project)

  abstract fun writeToFile(existingFile: PsiFile?,
                           changeLogModel: ChangeLogModel,
                           newFile: PsiFile,
                           propertyTags: List<XmlTag>,
                           changeSource: String): ChangeLogCreationResult<*>

  abstract fun createFileFromContent(changeLogModel: ChangeLogModel, content: String): PsiFile

  override fun collectChangeSource(model: TagModel, database: Database?, liquibaseVersion: SemVer?): String? {
    val tag = model.xmlTag
    // Returns null when the model has no XML tag or the tag has no text.
    val xmlText = tag?.text ?: return null
    // The parser reads changes only inside a changeSet, so the change is wrapped in one with a
    // fixed id and author before it is wrapped into a changelog.
    val changelogXmlText = wrapChangesetToChangelog("""
    <changeSet id="1" author="text">
        $xmlText
    </changeSet>""".trim(), liquibaseVersion)
    val changelogTypedText = convertXmlToCurrentType(changelogXmlText, database)
    return unwrapChangeFromChangelog(changelogTypedText)
  }

  // Subclasses may strip the changelog wrapper around a single change
  protected open fun unwrapChangeFromChangelog(changelogText: String): String {
    return changelogText
  }

  // Subclasses may strip the changelog wrapper around a single changeset
  protected open fun unwrapChangesetFromChangelog(changelogText: String): String {
    return changelogText
  }

  abstract fun getChangeLogSerializer(): ChangeLogSerializer

  override fun collectChangeSetSource(changeSetNode: DefaultMutableTreeNode, database: Database?, liquibaseVersion: SemVer?): String {
    val writer = ChangeLogWriterEP.getInstance(project, LiquibaseFileType.XML)
    // The source always comes from the XML writer with no database; the database is applied only
    // during conversion, and an empty string is returned when the XML writer yields nothing.
    val xmlText = writer.collectChangeSetSource(changeSetNode, null, liquibaseVersion) ?: return ""
    val changelogXmlText = wrapChangesetToChangelog(xmlText, liquibaseVersion)
    val changelogTypedText = convertXmlToCurrentType(changelogXmlText, database)
    return unwrapChangesetFromChangelog(changelogTypedText)
  }

  override fun convertXmlToCurrentType(changeSource: String, database: Database?): String = runWithPluginClassLoader {
    // A MockDatabase stands in when no database is given, so parsing and serializing still work.
    val db = database ?: MockDatabase()
    val stubFileName = getDummyFileName(db)
    // The parser reads the text from memory under the stub file name, so nothing is written to
    // disk; subclasses choose the name through getDummyFileName.
    val resourceAccessor = MockResourceAccessor(mapOf(stubFileName to changeSource))
    val parser = XMLChangeLogSAXParser()
    // Parse with empty contexts and labels
    val changeLogParameters = ChangeLogParameters(db)
    changeLogParameters.contexts = Contexts()
    changeLogParameters.labels = LabelExpression()
    val databaseChangeLog = parser.parse(stubFileName, changeLogParameters, resourceAccessor)

    val outputStream = ByteArrayOutputStream()
    val serializer = getChangeLogSerializer()
    // Only the parsed change sets are serialized, not the changelog-level attributes, and the
    // bytes are decoded with the platform default charset.
    serializer.write(databaseChangeLog.changeSets, outputStream)
    String(outputStream.toByteArray())
  }

  override fun getSourceFromTree(changeLogNode: DefaultMutableTreeNode, database: Database?): String {
    val newChangeLog = xmlWriter.getSourceFromTree(changeLogNode, database)
    // The text is always produced with QUOTE_ONLY_RESERVED_WORDS, whatever strategy the model uses
    // later.
    return xmlWriter.getChangeLogText(newChangeLog, ObjectQuotingStrategy.QUOTE_ONLY_RESERVED_WORDS)
  }

  protected open fun getDummyFileName(db: Database): String {
    return "dummy.xml"
  }

  override fun writeChangeLogIntoFile(changeLogModel: ChangeLogModel,
                                      changeSource: String,
                                      quotingStrategy: ObjectQuotingStrategy,
                                      propertyTags: List<XmlTag>,
                                      database: Database?): ChangeLogCreationResult<*> {
    // For any non-LEGACY strategy, the attribute is inserted after the first case-sensitive match
    // of .xsd"> in the root tag, for example dbchangelog-latest.xsd"> becomes
    // dbchangelog-latest.xsd" objectQuotingStrategy="QUOTE_ONLY_RESERVED_WORDS">; if there is no
    // match, the text stays unchanged.
    val changeSourceUpd: String =
      if (quotingStrategy === ObjectQuotingStrategy.LEGACY) changeSource
      else changeSource.replaceFirst(".xsd\">", ".xsd\" objectQuotingStrategy=\"" + quotingStrategy.name + "\">", false)

    val content = convertXmlToCurrentType(changeSourceUpd, database)
    val existingFile = getExistingFile(changeLogModel)
    val psiFile = createFileFromContent(changeLogModel, content)
    // writeToFile receives the XML source with the injected strategy, not the converted content.
    val result = writeToFile(existingFile, changeLogModel, psiFile, propertyTags, changeSourceUpd)
    val includeChangeLogFile = changeLogModel.getIncludeChangeLogFile(project)
    if (includeChangeLogFile != null) {
      // Throws if writeToFile returned a result without a file while an include changelog is
      // configured.
      result.includeInfo = IncludeInfo(includeChangeLogFile, result.file!!, changeLogModel.includeContext,  changeLogModel.includeAsFolder)
    }
    return result
  }

  override fun addIncludeChangeLog(includeInfo: IncludeInfo, mainChangeLogToDirMap: Map<String, Set<PsiDirectory>>) {
  }

  private fun wrapChangesetToChangelog(changeSetText: String, liquibaseVersion: SemVer?): String {
    // For example, version 4.23.1 gives dbchangelog-4.23.xsd, and a null version gives
    // dbchangelog-latest.xsd.
    val schemaVersion = if (liquibaseVersion != null) "${liquibaseVersion.major}.${liquibaseVersion.minor}" else "latest"

    // trim removes the leading newline, so the XML declaration is the first thing in the text as
    // the parser requires.
    return """
<?xml version="1.0" encoding="UTF-8"?>
<databaseChangeLog
        xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
        xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
        xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog
                        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-$schemaVersion.xsd"
        objectQuotingStrategy="QUOTE_ONLY_RESERVED_WORDS">
    $changeSetText
</databaseChangeLog>
            """.trim()
  }

  protected fun <T : PsiElement> T.reformat(): T {
    // Returns the element unchanged when it has no document.
    val document = PsiDocumentManager.getInstance(project).getDocument(containingFile) ?: return this
    // Postponed PSI operations must be flushed and the document unblocked before the code style
    // manager can reformat it.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document)
    @Suppress("UNCHECKED_CAST")
    return (CodeStyleManager.getInstance(project).reformat(this) ?: return this) as T
  }

  protected fun storeFile(changeLogModel: ChangeLogModel, formattedFile: PsiFile): PsiFile? {
    val absolutePath = changeLogModel.getDirectoryAbsolutePath(project)
    val changeLogDir = FileUtils.getOrCreateDir(absolutePath, project) ?: return null
    // Returns null when the directory can't be obtained or created, or when the element added to
    // the directory is not a PsiFile.
    return changeLogDir.add(formattedFile).reformat() as? PsiFile
  }
}
