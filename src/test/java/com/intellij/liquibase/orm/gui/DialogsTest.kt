/*
 * Builds the plugin's dialogs without a display in a project laid out on disk before it opens. The
 * layout is a JPA model with units other and main, Java sources for their entities, and one
 * PostgreSQL data source. Tests reach private Swing fields through the reflective field helper,
 * set them, and check what the dialog returns or stores in project settings. pressOk clicks the
 * real OK button, so validation and commit run as they would for a user, and it returns the error
 * label text. close() clears the diff scope's custom files because that state outlives any one
 * project.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.RdbmsDataStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.ui.util.getSelectedNodes
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.DiffGeneratorErrorDialog
import com.intellij.liquibase.orm.PersistenceUnitField
import com.intellij.liquibase.orm.action.GenerateDiffChangeLogAction.Companion.generateChangeSets
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.gui.ChangeLogPreviewDialogTest.Companion.CREATE_PERSON
import com.intellij.liquibase.orm.gui.ChangeLogPreviewDialogTest.Companion.addColumn
import com.intellij.liquibase.orm.gui.ChangeLogPreviewDialogTest.Companion.changeLog
import com.intellij.liquibase.orm.gui.settings.db.DbTypeSelectionPanel
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.PluginRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.xml.XmlFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.time.LocalDate
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument

/** The dialogs of the diff and the preview, headless: what each offers, shows, and commits on OK. */
class DialogsTest {
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var project: Project

  @Before
  fun open() {
    // Owner's balance attribute has type com.example.Money, which the error-dialog test expects to
    // have no SQL type mapping.
    write(".idea/jpa-model.xml", """<jpa-model><persistence-unit name="other"><entity name="Vet" class="com.example.Vet"/></persistence-unit>
      <persistence-unit name="main"><entity name="Owner" class="com.example.Owner"><attribute name="id" type="java.lang.Long" id="true"/>
      <attribute name="balance" type="com.example.Money"/></entity><entity name="Pet" class="com.example.Pet"/></persistence-unit></jpa-model>""")
    // Each entity class gets a source file, so Pet.java can be picked as a custom scope file.
    listOf("Vet", "Owner", "Pet").forEach { write("src/main/java/com/example/$it.java", "package com.example;\npublic class $it {}\n") }
    // Declares the project's only data source, which the error test takes with single().
    write(".idea/dataSources.properties", "db.url=jdbc:postgresql://127.0.0.1:5432/postgres\ndb.user=postgres\ndb.password=\ndb.driver=org.postgresql.Driver\n")
    project = ProjectManager.getInstance().loadAndOpenProject(tmp.root.toPath()).also { PluginRegistry.ensureLoaded() }
  }

  @After
  fun close() {
    // customScopeFiles lives on the DiffScope object rather than in the project, so it is cleared
    // to keep one test's selection out of the next.
    DiffScope.SelectedEntities.customScopeFiles = emptyList()
    project.dispose()
  }

  @Test
  fun diffScopeOfSelectedEntitiesInTheChosenUnit() {
    // the entities picked the last time the scope was customised
    DiffScope.SelectedEntities.customScopeFiles = listOf(LocalFileSystem.getInstance().findFileByPath("${tmp.root}/src/main/java/com/example/Pet.java")!!)
    val dialog = DiffScopeDialog(project)
    (ApplicationManager.getApplication() as ApplicationImpl).awaitIdle()
    val units = dialog.field<PersistenceUnitField>("persistenceUnitField").field
    // Picks the main unit from the combo box items; single() fails unless exactly one item has
    // that name.
    units.selectedItem = (0 until units.itemCount).map(units::getItemAt).single { it.name == "main" }
    // Choosing SelectedEntities makes the dialog use the custom files set above, so only Pet is
    // returned.
    dialog.field<DiffScopeComboBox>("diffScopeField").childComponent.selectedItem = DiffScope.SelectedEntities
    assertEquals("main", dialog.getPersistenceUnit()!!.name)
    assertEquals(listOf("Pet"), dialog.getEntities().map { it.name })
  }

  @Test
  fun customEntityScopeStartsWithTheSelectedEntitiesAndTheirParentsChecked() {
    val entities = EntitySearch.getInstance(project).units.single { it.name == "main" }.entities
    // Only Pet is passed as selected, but it maps to its parent Owner, so the tree starts with
    // both checked.
    val dialog = CustomEntityScopeDialog(project, null, entities, entities.filter { it.name == "Pet" }.toSet(), mapOf("com.example.Pet" to "com.example.Owner"))
    val tree = dialog.field<CustomEntityScopeDialog.EntityCheckBoxTree>("entityTree")
    assertEquals(listOf("Owner", "Pet"), tree.rootNode.getSelectedNodes().map { (it.userObject as OrmEntity).name })
  }

  @Test
  fun unmappableTypeErrorLinksTheAttributeAndTheTypeMappings() {
    val unit = EntitySearch.getInstance(project).units.single { it.name == "main" }
    // Runs the diff on unit main and keeps the exception it throws; the cast fails the test if
    // nothing was thrown.
    val error = runCatching { generateChangeSets(project, unit, DbPsiFacadeImpl.getInstance(project).dataSources.single()) }.exceptionOrNull() as Exception
    // The four-argument constructor is found by its parameter count and made accessible before it
    // is called.
    val dialog = DiffGeneratorErrorDialog::class.java.declaredConstructors.single { it.parameterCount == 4 }.apply { isAccessible = true }
      .newInstance(project, error, DbType.POSTGRES, "Diff") as DiffGeneratorErrorDialog
    // createCenterPanel is also called reflectively and must return an editor pane holding an HTML
    // document.
    val html = (DiffGeneratorErrorDialog::class.java.getDeclaredMethod("createCenterPanel").apply { isAccessible = true }.invoke(dialog) as JEditorPane).document as HTMLDocument
    // The text must begin with the cannot-map message followed by the attribute path in
    // class#attribute form.
    assertTrue(html.getText(0, html.length).trim().startsWith(LiquibaseResourceBundle.messageWithColon("cannot.map.sql.type") + " com.example.Owner#balance"))
    // Walks the document's anchor tags in order and collects each href.
    val links = ArrayList<Any>().apply { val anchor = html.getIterator(HTML.Tag.A); while (anchor.isValid) { add(anchor.attributes.getAttribute(HTML.Attribute.HREF)); anchor.next() } }
    // Three links in order: the attribute, the type-mapping settings with the attribute path as a
    // parameter, and the stack trace.
    assertEquals(listOf("com.example.Owner#balance", "#db_migration_settings?attrPath=com.example.Owner#balance", "#show_stack_trace"), links)
  }

  @Test
  fun newChangeLogGetsAFreeNameAndRefusesAnExistingFile() {
    val dir = File(tmp.root, "src/main/resources/db/changes").apply { mkdirs() }
    // The default name contains today's date. A YAML file already holding that name forces the
    // dialog to suggest the _1 suffix.
    val taken = "changelog-${LocalDate.now()}"
    File(dir, "$taken.yaml").writeText("databaseChangeLog: []\n")
    // YAML is selected so the existing .yaml file counts as a clash.
    DatabaseMigrationConfig.getInstance(project).state.liquibaseFileType = LiquibaseFileType.YAML
    val dialog = ChangeLogCreationDialog(project, dir.path)
    assertEquals("${taken}_1", dialog.fileNameField.text)
    dialog.fileNameField.text = taken
    // Typing back the taken name is refused with the file-exists message.
    assertEquals(LiquibaseResourceBundle.message("Validation.changeLogFileExists"), dialog.pressOk())
    dialog.fileNameField.text = "${taken}_1"
    // The surrounding spaces are trimmed before the directory is stored, as the last assertion
    // shows.
    dialog.directoryField.text = " db/changes "
    assertNull(dialog.pressOk())
    assertEquals("db/changes", DiffGenerationConfig.getInstance(project).liquibaseDirectory)
  }

  @Test
  fun selectChangeSetOffersTheTreesChangeSetsAndForcesANewOneForANewChangeLog() {
    val changes = changeLog("""<changeSet id="a" author="t">$CREATE_PERSON</changeSet><changeSet id="b" author="t">${addColumn("person", "age")}</changeSet>""")
    val file = PsiFileFactory.getInstance(project).createFileFromText("diff.xml", changes) as XmlFile
    // The dialog receives the tree of a preview built on a changelog with changesets a and b.
    val dialog = SelectChangeSetDialog(project, ChangeLogPreviewDialog(project, mapOf(RdbmsDataStore("ds", "ds", null, null) to file.rootTag!!)).tree)
    val newChangeSet = LiquibaseResourceBundle.message("select.change.dialog.newChangeSet")
    val offered = (0 until dialog.changeSetField.itemCount).map { dialog.changeSetField.getItemAt(it) }
    // Tree nodes are compared by their changeset ids and other items as they are, with the
    // new-changeset entry last.
    assertEquals(listOf("a", "b", newChangeSet), offered.map { ((it as? DefaultMutableTreeNode)?.userObject as? ChangeSetModel)?.id ?: it })
    // Choosing the new-changelog entry locks the changeset choice to a new changeset, disables
    // that field, and leaves no changelog node.
    dialog.changeLogField.selectedItem = LiquibaseResourceBundle.message("select.change.dialog.newChangeLog")
    assertEquals(newChangeSet, dialog.changeSetField.selectedItem)
    assertFalse(dialog.changeSetField.isEnabled)
    assertNull(dialog.getChangeLogNode())
  }

  @Test
  fun dbTypeSelectionCommitsTheChosenTypesAndNeedsOne() {
    val state = DatabaseMigrationConfig.getInstance(project).state
    // Postgres is stored as the only enabled type before the dialog opens.
    state.databaseInfos.add(DatabaseInfo("postgres", enabled = true))
    val dialog = DbTypeSelectionDialog(project)
    // OK is refused with the no-type message, and the stored postgres entry stays enabled because
    // nothing was committed.
    assertEquals(LiquibaseResourceBundle.message("no.select.db.type"), dialog.pressOk())
    assertTrue(state.databaseInfos.single().enabled)
    // Checks MariaDB through the panel's private checkbox map. doClick(0) fires the click without
    // a press delay.
    dialog.field<DbTypeSelectionPanel>("dbTypeCheckBoxPanel").field<Map<DbType, JCheckBox>>("dbTypeCheckBoxMap")[DbType.MARIA]!!.doClick(0)
    assertNull(dialog.pressOk())
    // The commit keeps postgres but disables it and appends mariadb as enabled, in that order.
    assertEquals(listOf("postgres" to false, "mariadb" to true), state.databaseInfos.map { it.dbmsId to it.enabled })
  }

  /** Presses the dialog's OK button; the validation error shown, or null when it closed. */
  private fun DialogWrapper.pressOk(): String? {
    // Clicking OK runs the dialog's validation, which puts any failure message into the error
    // label.
    field<JButton>("okButton").doClick(0)
    // A blank label means no error. The dialog's OK state must agree, being set exactly when no
    // error is shown.
    return field<JLabel>("errorLabel").text.trim().ifEmpty { null }.also { assertEquals(it == null, isOK) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.field(name: String): T = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(this) as T

  private fun write(path: String, text: String) = File(tmp.root, path).apply { parentFile.mkdirs() }.writeText(text)

  companion object {
    // Sets headless mode once, before any dialog is created.
    @JvmStatic @BeforeClass
    fun headless() { System.setProperty("java.awt.headless", "true") }
  }
}
