/*
 * Stores per-change-type changeset templates and rollback creation in the project's migration
 * settings, then builds five changesets of one change each. It runs the templates applicator over
 * them against a database wired to the project and checks what each changeset gained. The checks
 * cover the failOnError and runOnChange flags, the onFail option and the generated table and
 * column preconditions. They also cover rollbacks that stay empty or hold an EmptyChange.
 */
package liquibase.ext.intellij

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.openapi.project.ProjectManager
import liquibase.change.AddColumnConfig
import liquibase.change.Change
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddLookupTableChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.DropTableChange
import liquibase.change.core.EmptyChange
import liquibase.change.core.MergeColumnChange
import liquibase.changelog.ChangeSet
import liquibase.database.jvm.JdbcConnection
import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.ext.intellij.database.connection.IntellijConnection
import liquibase.precondition.Precondition
import liquibase.precondition.core.ColumnExistsPrecondition
import liquibase.precondition.core.NotPrecondition
import liquibase.precondition.core.PreconditionContainer.FailOption
import liquibase.precondition.core.TableExistsPrecondition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class ChangesetTemplatesApplicatorTest {
  @Test
  fun appliesTemplateFlagsPreconditionsAndEmptyRollback() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("changeset-templates"))
    // Rollback creation is switched on; addColumn deliberately gets no template, which the later
    // null-precondition check relies on.
    DatabaseMigrationConfig.getInstance(project).state.apply {
      isCreateRollback = true
      liquibaseChangesetTemplates = mutableListOf(
        ChangesetTemplateConfig("createTable").apply { failOnError = false; runOnChange = true; preconditionOnFail = FailOption.MARK_RAN },
        ChangesetTemplateConfig("dropTable").apply { preconditionOnFail = FailOption.HALT },
        ChangesetTemplateConfig("mergeColumn").apply { preconditionOnFail = FailOption.MARK_RAN },
        ChangesetTemplateConfig("addLookupTable").apply { preconditionOnFail = FailOption.MARK_RAN },
      )
    }
    // The database reaches the project through IntellijConnection, using the same PostgreSQL type
    // as the context.
    val context = LiquibaseGenerationContext(project, null, JpaOrmFramework, DbType.POSTGRES, emptyList())
    val database = IntellijDatabase().apply { connection = JdbcConnection(IntellijConnection(project, context, DbType.POSTGRES)) }
    val create = changeSet(CreateTableChange().apply { tableName = "owner" })
    val drop = changeSet(DropTableChange().apply { tableName = "pet" })
    val addColumn = changeSet(AddColumnChange().apply { tableName = "owner"; addColumn(AddColumnConfig().apply { name = "phone" }) })
    val merge = changeSet(MergeColumnChange().apply { tableName = "owner"; column1Name = "first"; column2Name = "last"; finalColumnName = "full" })
    val lookup = changeSet(AddLookupTableChange().apply { existingTableName = "pet"; existingColumnName = "kind"; newTableName = "kind"; newColumnName = "name" })

    // One apply call handles all five changesets, and the assertions below read them as changed in
    // place.
    ChangesetTemplatesApplicator(database).apply(listOf(create, drop, addColumn, merge, lookup))

    // createTable's template sets both flags and MARK_RAN, and its precondition is not(tableExists
    // owner), so when owner already exists the changeset is marked as ran rather than executed.
    assertFalse(create.failOnError)
    assertTrue(create.isRunOnChange)
    assertEquals(FailOption.MARK_RAN, create.preconditions.onFail)
    val notExists = create.preconditions.nestedPreconditions.single() as NotPrecondition
    assertEquals("owner", (notExists.nestedPreconditions.single() as TableExistsPrecondition).tableName)
    assertTrue("createTable rolls back by itself", create.rollback.changes.isEmpty())

    assertNull("HALT is Liquibase's default and is left unset", drop.preconditions.onFail)
    // dropTable instead requires pet to exist, and unlike createTable gets an EmptyChange as its
    // rollback.
    assertEquals("pet", (drop.preconditions.nestedPreconditions.single() as TableExistsPrecondition).tableName)
    assertTrue(drop.rollback.changes.single() is EmptyChange)

    assertNull("no template for addColumn", addColumn.preconditions)
    assertTrue(addColumn.rollback.changes.isEmpty())

    // the columns that the change itself creates must not exist yet
    assertEquals(listOf("owner.first", "owner.last", "not owner.full"), merge.preconditions.nestedPreconditions.map(::columnCheck))
    // For addLookupTable the existing column pet.kind must exist and the new column kind.name must
    // not.
    assertEquals(listOf("pet.kind", "not kind.name"), lookup.preconditions.nestedPreconditions.map(::columnCheck))
    project.dispose()
  }

  /**
   * Renders a precondition as table.column, adding "not " for each NotPrecondition wrapper, so
   * not(columnExists owner.full) becomes "not owner.full"; any other type throws
   * ClassCastException, and a Not with other than one child fails single().
   */
  private fun columnCheck(p: Precondition): String =
    if (p is NotPrecondition) "not " + columnCheck(p.nestedPreconditions.single()) else (p as ColumnExistsPrecondition).let { "${it.tableName}.${it.columnName}" }

  /**
   * alwaysRun and runOnChange both start false here, so a true runOnChange on create can only come
   * from its template.
   */
  private fun changeSet(change: Change) = ChangeSet("1", "tester", false, false, "changelog.xml", null, null, null).apply { addChange(change) }
}
