/*
 * Builds a throwaway project on disk with a JPA model that maps table owner to com.example.Owner,
 * that class's source and a changelog, then opens it and reads the references on each change's
 * tableName. A mapped table resolves to its class. An unmapped one resolves to nothing but still
 * offers the model's tables as completion variants. The finally block disposes the project even
 * when an assertion fails.
 */
package com.intellij.liquibase.orm.reference

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.liquibase.orm.gui.ChangeLogPreviewDialogTest.Companion.changeLog
import com.intellij.openapi.extensions.impl.PluginRegistry
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** A changelog's tableName refers, through the registered contributor, to the entity of that table. */
class TableNameReferenceTest {
  /**
   * A fresh folder per test serves as the project root, and JUnit deletes it after the test.
   */
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun tableNamesResolveToEntitiesAndOfferTheModelsTables() {
    write(".idea/jpa-model.xml", """<jpa-model><persistence-unit name="u"><entity name="Owner" class="com.example.Owner" table="owner">
      <attribute name="id" column="id" type="java.lang.Long" id="true"/></entity></persistence-unit></jpa-model>""")
    write("src/main/java/com/example/Owner.java", "package com.example;\npublic class Owner { Long id; }\n")
    write(CHANGELOG, changeLog("""<changeSet id="1" author="t"><dropColumn tableName="owner" columnName="x"/><dropTable tableName="vet"/></changeSet>"""))
    val project = ProjectManager.getInstance().loadAndOpenProject(tmp.root.toPath()).also { PluginRegistry.ensureLoaded() }
    try {
      val file = LocalFileSystem.getInstance().findFileByNioFile(tmp.root.toPath().resolve(CHANGELOG))!!
      val changes = (PsiManager.getInstance(project).findFile(file) as XmlFile).rootTag!!.findFirstSubTag("changeSet").subTags
      // Each change tag must carry exactly one reference on tableName, or single() throws; the
      // destructuring relies on the order dropColumn, then dropTable.
      val (owner, vet) = changes.map { it.getAttribute("tableName").valueElement.references.single() }
      assertEquals("com.example.Owner", (owner.resolve() as PsiClass).qualifiedName)
      assertNull(vet.resolve())
      // vet is not in the model, yet the variants still list the one mapped table, owner.
      assertEquals(listOf("owner"), vet.variants.map { (it as LookupElement).lookupString })
    } finally {
      project.dispose()
    }
  }

  /**
   * Creates any missing parent folders first, so nested paths work on an empty root.
   */
  private fun write(path: String, text: String) = File(tmp.root, path).apply { parentFile.mkdirs() }.writeText(text)

  private companion object {
    const val CHANGELOG = "src/main/resources/db/changelog.xml"
  }
}
