/*
 * Writes diff output as YAML changelogs. The Liquibase YAML serializer puts every change set under
 * one top-level databaseChangeLog list. An existing file is therefore extended by removing the
 * root line from the new text and appending its list items after the old ones.
 */
package com.intellij.liquibase.orm

import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlTag
import liquibase.serializer.ChangeLogSerializer
import liquibase.serializer.core.yaml.YamlChangeLogSerializer

private const val ROOT = "databaseChangeLog:\n"

class YamlChangeLogWriter(project: Project) : ChangeLogDeserializerWriter(project) {
  override fun supportedFileType(): LiquibaseFileType = LiquibaseFileType.YAML

  override fun getChangeLogSerializer(): ChangeLogSerializer = YamlChangeLogSerializer()

  override fun createFileFromContent(changeLogModel: ChangeLogModel, content: String): PsiFile = createPsiFile(changeLogModel, content)

  // The change list of the placeholder change set, one level up: "- addColumn: ..."
  override fun unwrapChangeFromChangelog(changelogText: String): String =
    changelogText.substringAfter("\n    changes:\n", changelogText).trimIndent()

  /**
   * Only text that starts with exactly the root line loses it. Any other text is returned
   * unchanged.
   */
  override fun unwrapChangesetFromChangelog(changelogText: String): String = changelogText.removePrefix(ROOT)

  // An existing changelog gets the new change sets at the end of its list.
  override fun writeToFile(existingFile: PsiFile?, changeLogModel: ChangeLogModel, newFile: PsiFile,
                           propertyTags: List<XmlTag>, changeSource: String): ChangeLogCreationResult<*> {
    // With no existing file, the new file is stored as it is. In both cases the result carries the
    // new file's full text.
    if (existingFile == null) return ChangeLogCreationResult(storeFile(changeLogModel, newFile), newFile.text)
    // The old text is trimmed to end with one newline. The new items follow with the indentation
    // the serializer gave them.
    setFileText(existingFile, existingFile.text.trimEnd() + "\n" + newFile.text.removePrefix(ROOT))
    return ChangeLogCreationResult(existingFile, newFile.text)
  }
}
