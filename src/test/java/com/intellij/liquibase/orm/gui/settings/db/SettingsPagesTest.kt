/*
 * Tests each settings page by finding it among the project configurables by id, creating its
 * component and resetting it from stored state. Each test then edits Swing fields and table
 * models, found by walking the component tree or by reflection, and applies. reopen() saves,
 * disposes and reopens the project from the same directory. Assertions after it therefore read
 * state that was persisted and loaded back, not the objects edited in memory. The project field is
 * replaced on every reopen, and the last one is disposed after the test.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.config.HibernateEnversConfig
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.config.LiquibaseChange.DangerLevel
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.liquibase.orm.config.MappingType.SqlTypeParameter
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.PluginRegistry
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.psi.XmlElementFactory
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.TableView
import liquibase.precondition.core.PreconditionContainer.FailOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.JCheckBox
import javax.swing.JComponent

/** Each settings page as plugin.xml registers it: state in, page edited, applied, state out after the project is reopened. */
class SettingsPagesTest {
  /**
   * One directory per test instance; it outlives each reopen, which is what carries saved state
   * from one project to the next.
   */
  private val dir = Files.createTempDirectory("settings-pages")
  /**
   * var because reopen() replaces it; state() and page() always read the current project.
   */
  private var project = open()

  @After
  fun tearDown() = project.dispose()

  private fun open(): Project = ProjectManager.getInstance().loadAndOpenProject(dir).also { PluginRegistry.ensureLoaded() }

  private fun reopen() {
    // Saving before disposal writes the settings to disk so the newly opened project can load
    // them.
    project.save()
    project.dispose()
    project = open()
  }

  /**
   * Takes the first registered configurable with the id. reset() after createComponent() fills the
   * new component from stored state.
   */
  private fun page(id: String): Pair<Configurable, JComponent> =
    ExtensionPointName<Configurable>("com.intellij.projectConfigurable").getExtensionList(project)
      .first { (it as SearchableConfigurable).id == id }.let { it to it.createComponent().also { _ -> it.reset() } }

  /**
   * Lists the component and all its descendants depth first, each parent before its children.
   */
  private fun comps(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::comps) ?: emptyList())

  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

  /**
   * Fails unless exactly one table view lies under the component.
   */
  private fun table(c: Component) = comps(c).filterIsInstance<TableView<*>>().single()

  private fun state() = DatabaseMigrationConfig.getInstance(project).state

  @Test
  fun commonPage() {
    // State is seeded before the page is created, so reset() shows it and the page then reports no
    // modification.
    state().liquibaseVersion = "4.20.0"
    state().databaseInfos.add(DatabaseInfo("postgres", enabled = true))
    val (page, ui) = page(DatabaseVersioningConfigurable.ID)
    val common = comps(ui).filterIsInstance<LiquibaseCommonPanel>().single()
    assertEquals("4.20.0", common.field<JBTextField>("liquibaseVersionField").text)
    assertFalse(page.isModified)
    common.field<JBTextField>("liquibaseAuthorField").text = "alice"
    // The spaces must be trimmed on apply, as the stored directory shows.
    common.field<JBTextField>("mainChangelogDirField").text = " db/changelog "
    common.field<DbTypeSelectionPanel>("dbTypeCheckBoxPanel").field<Map<DbType, JCheckBox>>("dbTypeCheckBoxMap")[DbType.MARIA]!!.doClick()
    val templates = table(common)
    // Row of the createTable template. Columns 2 and 3 become its run-on-change flag and
    // precondition failure option, as the stored template shows.
    val row = templates.items.indexOfFirst { (it as com.intellij.liquibase.orm.config.ChangesetTemplateConfig).name == "createTable" }
    templates.model.setValueAt(true, row, 2)
    // The failure option is entered as text and stored as FailOption.MARK_RAN.
    templates.model.setValueAt("MARK_RAN", row, 3)
    page.apply()
    reopen()
    assertEquals(listOf("postgres", "mariadb"), state().databaseInfos.filter { it.enabled }.map { it.dbmsId })
    assertEquals("db/changelog", state().mainChangeLogDir)
    assertEquals("alice", DiffGenerationConfig.getInstance(project).liquibaseAuthor)
    // single() means only the edited template is stored.
    val template = state().liquibaseChangesetTemplates.single()
    assertEquals(listOf("createTable", true, FailOption.MARK_RAN), listOf(template.name, template.runOnChange, template.preconditionOnFail))
    // A page built after reopen must show the stored author.
    val shown = comps(page(DatabaseVersioningConfigurable.ID).second).filterIsInstance<LiquibaseCommonPanel>().single()
    assertEquals("alice", shown.field<JBTextField>("liquibaseAuthorField").text)
  }

  @Test
  fun changesAndExclusionsPage() {
    val (page, ui) = page(DatabaseVersioningConfigurable.ID)
    val changes = table(comps(ui).filterIsInstance<LiquibaseChangesPanel>().single())
    // The table rows follow the default change list, so a tag's index in that list is its row.
    val tags = LiquibaseChangesConfig.defaultChanges().map { it.tagName }
    // Column 2 holds the danger level and column 1 an on/off flag. Switching dropIndex off makes
    // its changes ignored, as the last assertion shows.
    changes.model.setValueAt(DangerLevel.SAFE, tags.indexOf("dropTable"), 2)
    changes.model.setValueAt(false, tags.indexOf("dropIndex"), 1)
    val excludes = comps(ui).filterIsInstance<ExcludeChangePanel.ExcludeTable>().single()
    val row = excludes.addNewValue()
    // Cancels any editor opened on the new row so it cannot overwrite the values set next.
    excludes.cellEditor?.cancelCellEditing()
    excludes.model.setValueAt("addColumn", row, 0)
    excludes.model.setValueAt("legacy_col", row, 1)
    assertTrue(page.isModified)
    page.apply()
    // apply() clears the modified flag because the page now matches the stored state.
    assertFalse(page.isModified)
    reopen()
    val config = LiquibaseChangesConfig.getInstance(project)
    assertEquals(DangerLevel.SAFE, config.findChangeByTagName("dropTable")!!.dangerLevel)
    // Parses a tag and asks the config whether it is ignored, passing the change definition found
    // for its tag name.
    fun ignored(xml: String) = XmlElementFactory.getInstance(project).createTagFromText(xml).let { config.isChangeIgnored(it, config.findChangeByTagName(it.localName)) }
    // The excluded column matches regardless of case, so LEGACY_COL is ignored.
    assertTrue(ignored("""<addColumn tableName="owner"><column name="LEGACY_COL" type="int"/></addColumn>"""))
    assertFalse(ignored("""<addColumn tableName="owner"><column name="age" type="int"/></addColumn>"""))
    // The exclusion is tied to its change tag, so a dropColumn of the same column is not ignored.
    assertFalse(ignored("""<dropColumn tableName="owner" columnName="legacy_col"/>"""))
    assertTrue(ignored("""<dropIndex tableName="owner" indexName="idx_owner_email"/>"""))
  }

  @Test
  fun typeMappingsPage() {
    // Postgres starts enabled with one mapping, String to text, with no type parameter.
    state().databaseInfos.add(DatabaseInfo("postgres", arrayListOf(MappingType("java.lang.String", "text", SqlTypeParameter.NOTHING)), true))
    val (page, ui) = page(TypeMappingsConfigurable.ID)
    val rows = table(ui).model
    // Row 0, column 1 holds the SQL type.
    rows.setValueAt("varchar", 0, 1)
    assertTrue(page.isModified)
    // reset() discards the edit, so the stored mapping is still text.
    page.reset()
    assertEquals("text", state().databaseInfos.single().mappingTypes.single().sqlType)
    (page as TypeMappingsConfigurable).addMappingType("postgres", "java.util.UUID")
    // The added mapping has no target type yet, so apply() throws the field-required error.
    val error = assertThrows(ConfigurationException::class.java) { page.apply() }
    assertEquals(JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("target.type")), error.message)
    // Filling row 1, the new mapping, lets apply() succeed.
    rows.setValueAt("uuid", 1, 1)
    page.apply()
    reopen()
    val info = state().databaseInfos.single()
    assertTrue(info.enabled)
    // Postgres stays enabled and the mappings keep their order.
    assertEquals(listOf("text", "uuid"), info.mappingTypes.map { it.sqlType })
  }

  @Test
  fun hibernateEnversPage() {
    val (page, _) = page(HibernateEnversConfigurable.ID)
    // The prefix field is read from the configurable itself rather than from its component.
    page.field<JBTextField>("tablePrefixField").text = "AUD_"
    assertTrue(page.isModified)
    page.apply()
    reopen()
    assertEquals("AUD_", HibernateEnversConfig.getInstance(project).state.auditTablePrefix)
    assertEquals("AUD_", page(HibernateEnversConfigurable.ID).first.field<JBTextField>("tablePrefixField").text)
  }

  @Test
  fun mappingValidationErrors() {
    // Each error names the row and column of the bad cell: column 0 is the Java type, 1 the SQL
    // type, 2 the parameter. Rows count from 0, so a bad second mapping is row 1.
    val ok = MappingType("java.lang.String", "text", SqlTypeParameter.LENGTH)
    assertNull(getMappingTypeValidationError(listOf(ok)))
    // A blank Java type counts as missing.
    assertEquals(0, getMappingTypeValidationError(listOf(ok, MappingType(" ", "text", SqlTypeParameter.NOTHING)))!!.let { assertEquals(1, it.row); it.column })
    assertEquals(1, getMappingTypeValidationError(listOf(MappingType("java.util.UUID", null, SqlTypeParameter.NOTHING)))!!.column)
    assertEquals(2, getMappingTypeValidationError(listOf(MappingType("java.util.UUID", "uuid", null)))!!.column)
  }
}
