package com.intellij.liquibase.orm

import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag
import liquibase.database.Database
import liquibase.serializer.ChangeLogSerializer
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer

private const val HEADER = "-- liquibase formatted sql\n"

/** Formatted SQL: the statements depend on the database, so the database must be a real one. */
class SqlChangeLogWriter(project: Project) : ChangeLogDeserializerWriter(project) {
  override fun supportedFileType(): LiquibaseFileType = LiquibaseFileType.SQL

  override fun getChangeLogSerializer(): ChangeLogSerializer = FormattedSqlChangeLogSerializer()

  // The serializer takes the database type from a file name of the form *.<shortName>.sql.
  override fun getDummyFileName(db: Database): String = "dummy.${db.shortName}.sql"

  override fun createFileFromContent(changeLogModel: ChangeLogModel, content: String): PsiFile = createPsiFile(changeLogModel, content)

  // The statements alone, without the header and the placeholder change set's comment.
  override fun unwrapChangeFromChangelog(changelogText: String): String =
    changelogText.lines().filter { !it.startsWith("-- liquibase formatted sql") && !it.startsWith("-- changeset ") }.joinToString("\n").trim()

  override fun unwrapChangesetFromChangelog(changelogText: String): String = changelogText.removePrefix(HEADER).trim()

  override fun writeToFile(existingFile: PsiFile?, changeLogModel: ChangeLogModel, newFile: PsiFile,
                           propertyTags: List<XmlTag>, changeSource: String): ChangeLogCreationResult<*> {
    if (existingFile == null) return ChangeLogCreationResult(storeFile(changeLogModel, newFile), newFile.text)
    setFileText(existingFile, existingFile.text.trimEnd() + "\n\n" + newFile.text.removePrefix(HEADER).trim() + "\n")
    return ChangeLogCreationResult(existingFile, newFile.text)
  }
}
