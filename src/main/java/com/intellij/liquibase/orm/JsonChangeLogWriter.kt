/*
 * Writes diff output as JSON changelogs. The Liquibase JSON serializer renders the text, and the
 * unwrap methods cut change or change-set items out of it by searching for brackets. writeToFile
 * either stores a new file or splices the new items into the existing file's outer array as plain
 * text.
 */
package com.intellij.liquibase.orm

import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag
import liquibase.serializer.ChangeLogSerializer
import liquibase.serializer.core.json.JsonChangeLogSerializer

class JsonChangeLogWriter(project: Project) : ChangeLogDeserializerWriter(project) {
  override fun supportedFileType(): LiquibaseFileType = LiquibaseFileType.JSON

  override fun getChangeLogSerializer(): ChangeLogSerializer = JsonChangeLogSerializer()

  override fun createFileFromContent(changeLogModel: ChangeLogModel, content: String): PsiFile = createPsiFile(changeLogModel, content)

  // The items of the placeholder change set's "changes" array.
  override fun unwrapChangeFromChangelog(changelogText: String): String {
    val start = changelogText.indexOf("\"changes\": [")
    // Searches back from just before the last "]}" for the previous "]". Placed this way, it
    // closes the changes array when nothing follows it in the placeholder change set.
    val end = changelogText.lastIndexOf("]", changelogText.lastIndexOf("]}") - 1)
    // If a bracket is missing, or the closing one comes before the key, the whole text is
    // returned.
    return if (start < 0 || end < start) changelogText else changelogText.substring(start + "\"changes\": [".length, end).trimIndent().trim()
  }

  override fun unwrapChangesetFromChangelog(changelogText: String): String = items(changelogText).trimIndent().trim()

  // An existing changelog gets the new change sets at the end of its databaseChangeLog array.
  override fun writeToFile(existingFile: PsiFile?, changeLogModel: ChangeLogModel, newFile: PsiFile,
                           propertyTags: List<XmlTag>, changeSource: String): ChangeLogCreationResult<*> {
    // With no existing file, the new file is stored as it is. In both cases the result carries the
    // new file's full text.
    if (existingFile == null) return ChangeLogCreationResult(storeFile(changeLogModel, newFile), newFile.text)
    val oldText = existingFile.text
    val end = oldText.lastIndexOf("]")
    // Example: `{"databaseChangeLog": [X\n]}` plus new item Y becomes `{"databaseChangeLog":
    // [X,\nY\n]}`. Whitespace before the last "]" is dropped, and a comma separates the old items
    // from the new ones.
    setFileText(existingFile, oldText.substring(0, end).trimEnd() + ",\n" + items(newFile.text).trim('\n') + "\n" + oldText.substring(end))
    return ChangeLogCreationResult(existingFile, newFile.text)
  }

  /**
   * Everything between the first "[" and the last "]", without those brackets.
   */
  private fun items(changelogText: String) = changelogText.substringAfter("[").substringBeforeLast("]")
}
