/*
 * Drives the changelog preview dialog headlessly in a project whose files are written to a
 * temporary folder before it opens. Those files are a Spring property naming the master changelog,
 * an empty master, and a JPA model with one audited Owner entity. Each test wraps every change
 * snippet in its own changeset and hands the changelog's root tag to the dialog for a single data
 * store. Assertions look up change nodes by tag name through the changes extension. They also call
 * save() and read the written file and the master changelog back from disk.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.RdbmsDataStore
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.config.LiquibaseChangeIdentifier
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.xml.XmlFile
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode
import liquibase.changelog.ChangeLogParameters
import liquibase.database.core.PostgresDatabase
import liquibase.parser.core.xml.XMLChangeLogSAXParser
import liquibase.precondition.core.PreconditionContainer.FailOption
import liquibase.resource.DirectoryResourceAccessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The changelog preview on a generated changelog: tree, ignored changes, merges, and saving with the include. */
class ChangeLogPreviewDialogTest {
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var project: Project

  @Before
  fun open() {
    // The master's path comes from this property. The first test later parses the master from
    // src/main/resources using this same relative path.
    write("src/main/resources/application.properties", "spring.liquibase.change-log=classpath:$MASTER\n")
    write("src/main/resources/$MASTER", changeLog(""))
    // Owner maps to table owner and is marked audited. The merge test pairs changes on owner with
    // the same changes on owner_AUD.
    write(".idea/jpa-model.xml", """<jpa-model><persistence-unit name="u"><entity name="Owner" table="owner" audited="true">
      <attribute name="id" column="id" type="java.lang.Long" id="true"/></entity></persistence-unit></jpa-model>""")
    // The project is opened only after the files exist, so it starts with them on disk.
    project = ProjectManager.getInstance().loadAndOpenProject(tmp.root.toPath())
  }

  @After
  fun close() = project.dispose()

  @Test
  fun previewsIgnoresExcludedChangesAndSavesAnIncludedChangeLog() {
    // Excluding the createIndex named idx_secret should move that change under the tree's ignored
    // node.
    LiquibaseChangesConfig.getInstance(project).excludeChanges.add(LiquibaseChangeIdentifier("createIndex", "idx_secret"))
    val dialog = dialog(CREATE_PERSON, """<createIndex indexName="idx_secret" tableName="person"><column name="id"/></createIndex>""",
                        addColumn("person", "name"))
    // Only the excluded index sits under the ignored node; the createTable and addColumn stay in
    // the main tree.
    assertEquals(listOf("createIndex"), dialog.tree.ignoredNode.children().toList().map { ((it as DefaultMutableTreeNode).userObject as ChangeModel).tagName })

    // save() returns one entry for the single data store. With no directory chosen before, the
    // file lands next to the master in db/changelog.
    val file = dialog.save().single().file!!
    assertEquals(File(tmp.root, "src/main/resources/db/changelog"), File(file.virtualFile!!.path).parentFile)
    // Parsing the master proves the new file was included. Its createTable and addColumn are read,
    // while the ignored createIndex is absent.
    val changeLog = XMLChangeLogSAXParser().parse(MASTER, ChangeLogParameters(PostgresDatabase()), DirectoryResourceAccessor(File(tmp.root, "src/main/resources")))
    assertEquals(listOf("createTable", "addColumn"), changeLog.changeSets.flatMap { it.changes }.map { it.serializedObjectName })
  }

  @Test
  fun savesInTheDirectoryLastChosenUnderTheSourceRoot() {
    // as the new-changelog dialog saves it: relative to the source root
    DiffGenerationConfig.getInstance(project).liquibaseDirectory = "db/changes"
    // The stored directory db/changes is resolved under src/main/resources, not under the project
    // root.
    val file = dialog(CREATE_PERSON).save().single().file!!
    assertEquals(File(tmp.root, "src/main/resources/db/changes"), File(file.virtualFile!!.path).parentFile)
  }

  @Test
  fun mergesDropAndAddColumnIntoRenameAlsoOnTheAuditTable() {
    // A renameColumn template with MARK_RAN on failure must be copied into the precondition of
    // each rename the merge creates.
    DatabaseMigrationConfig.getInstance(project).state.liquibaseChangesetTemplates.add(
      ChangesetTemplateConfig("renameColumn").apply { preconditionOnFail = FailOption.MARK_RAN })
    // Four changesets: add and drop a column on owner, then the same pair on owner_AUD.
    val dialog = dialog(addColumn("owner", "full_name"), dropColumn("owner", "name"), addColumn("owner_AUD", "full_name"), dropColumn("owner_AUD", "name"))
    val add = dialog.changes("addColumn").first()
    // This add column offers a merge intention, whereas a lone add column in the next test does
    // not.
    assertTrue(dialog.tree.isNodeContainsIntentions(add, "addColumn"))

    // Merging only the owner pair; the assertions below show the owner_AUD pair is merged as well,
    // leaving no add or drop column and two renames.
    MergeColumnChangePanel(dialog, add, true).updateXmlTag(dialog.changes("dropColumn").first())

    assertEquals(emptyList<Any>(), dialog.changes("addColumn") + dialog.changes("dropColumn"))
    val renames = dialog.changes("renameColumn").map { it.userObject as ChangeModel }
    // Sorted because the order of the two rename nodes is not asserted.
    assertEquals(listOf("owner", "owner_AUD"), renames.map { it.tableName!! }.sorted())
    for (rename in renames) {
      val tag = rename.xmlTag!!
      // Each rename goes from the dropped column name to the added one.
      assertEquals("name" to "full_name", tag.getAttributeValue("oldColumnName") to tag.getAttributeValue("newColumnName"))
      val precondition = rename.preconditionsModel!!.xmlTag!!
      assertEquals("MARK_RAN", precondition.getAttributeValue("onFail"))
      // the precondition checks the table the rename acts on
      assertEquals(rename.tableName, precondition.findSubTags("columnExists").single().getAttributeValue("tableName"))
    }
    // After the merge, the antagonist cache offers no popup candidates for table owner.
    assertTrue(dialog.tree.antagonistChangesCache.getPopupChangeNodes("owner", null, true).isEmpty())
  }

  @Test
  fun offersMergesOnlyForOppositePairs() {
    // Only createTable person and dropTable people form an opposite pair; the sequence and the
    // column on pet have no counterpart.
    val dialog = dialog(CREATE_PERSON, """<dropTable tableName="people"/>""", """<createSequence sequenceName="s1"/>""", addColumn("pet", "age"))
    val create = dialog.changes("createTable").single()
    assertTrue(dialog.tree.isNodeContainsIntentions(create, "createTable"))
    assertFalse(dialog.tree.isNodeContainsIntentions(dialog.changes("createSequence").single(), "createSequence"))
    assertFalse(dialog.tree.isNodeContainsIntentions(dialog.changes("addColumn").single(), "addColumn"))

    // Merging create person with drop people yields a rename from people to person, and both
    // original changes are removed.
    MergeTableChangePanel(dialog, create, true).updateXmlTag(dialog.changes("dropTable").single())
    val rename = (dialog.changes("renameTable").single().userObject as ChangeModel).xmlTag!!
    assertEquals("people" to "person", rename.getAttributeValue("oldTableName") to rename.getAttributeValue("newTableName"))
    assertTrue(dialog.changes("createTable").isEmpty() && dialog.changes("dropTable").isEmpty())
  }

  /**
   * Gives each snippet its own changeset whose id is its index, so dialog(a, b) yields changesets
   * 0 and 1. The dialog is then opened on the result for a single data store named ds.
   */
  private fun dialog(vararg changes: String): ChangeLogPreviewDialog {
    val text = changeLog(changes.mapIndexed { i, c -> """<changeSet id="$i" author="t">$c</changeSet>""" }.joinToString("\n"))
    val file = PsiFileFactory.getInstance(project).createFileFromText("diff.xml", text) as XmlFile
    return ChangeLogPreviewDialog(project, mapOf(RdbmsDataStore("ds", "ds", null, null) to file.rootTag!!))
  }

  /**
   * Collects the change-model nodes found from the tree's root and keeps those whose tag name
   * matches.
   */
  private fun ChangeLogPreviewDialog.changes(tagName: String) =
    tree.rootNode.getChildrenNodeByUserObjectType(ChangeModel::class.java, true).filter { (it.userObject as ChangeModel).tagName == tagName }

  /**
   * Creates missing parent directories first, so paths such as .idea/jpa-model.xml can be written
   * into an empty folder.
   */
  private fun write(path: String, text: String) = File(tmp.root, path).apply { parentFile.mkdirs() }.writeText(text)

  companion object {
    // Relative to src/main/resources, matching the classpath prefix written into
    // application.properties.
    const val MASTER = "db/changelog/db.changelog-master.xml"
    const val CREATE_PERSON = """<createTable tableName="person"><column name="id" type="BIGINT"/></createTable>"""

    fun addColumn(table: String, column: String) = """<addColumn tableName="$table"><column name="$column" type="VARCHAR(100)"/></addColumn>"""
    fun dropColumn(table: String, column: String) = """<dropColumn tableName="$table" columnName="$column"/>"""
    // Wraps a body of changesets in a databaseChangeLog root with the Liquibase namespace and
    // schema location, so the text parses as a normal XML changelog.
    fun changeLog(body: String) = """<?xml version="1.0" encoding="UTF-8"?>
<databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
    xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd">
$body
</databaseChangeLog>
"""

    // Runs once before any test so AWT starts headless and dialogs can be built without a display.
    @JvmStatic @BeforeClass
    fun headless() { System.setProperty("java.awt.headless", "true") }
  }
}
