/*
 * Compares a model column with a database column through Liquibase's comparator factory for
 * PostgreSQL, reading only whether the type differs. A model column is bound to a generation
 * context by a generationContext attribute holding the context's id. The context is registered for
 * the test instance, and tearDown unregisters it before disposing the project.
 */
package liquibase.ext.intellij.diff.comparator

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.LiquibaseGenerationContextRegistry
import com.intellij.openapi.project.ProjectManager
import liquibase.database.core.PostgresDatabase
import liquibase.diff.compare.CompareControl
import liquibase.diff.compare.DatabaseObjectComparatorFactory
import liquibase.structure.core.Column
import liquibase.structure.core.DataType
import liquibase.structure.core.Table
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

/** A model column's type against a database column's, by name synonyms, length and precision. */
class HColumnComparatorTest {
  /**
   * JUnit creates one instance per test method, so each test opens its own project and registers
   * its own context.
   */
  private val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("column-comparator"))
  private val context = LiquibaseGenerationContext(project, null, JpaOrmFramework, DbType.POSTGRES, emptyList())
    .also { LiquibaseGenerationContextRegistry.register(it) }

  @After
  fun tearDown() {
    LiquibaseGenerationContextRegistry.unregister(context)
    project.dispose()
  }

  @Test
  fun comparesModelTypeBySynonymsAndParameters() {
    // int8 and BIT count as BIGINT and BOOLEAN. VARCHAR length and DECIMAL scale must match the
    // column size and decimal digits, so DECIMAL(19, 4) against 19 and 2 differs. BIGINT against
    // varchar differs too.
    assertFalse(typeChanged("BIGINT", "int8", 19, 0))
    assertFalse(typeChanged("BOOLEAN", "BIT", 1, null))
    assertFalse(typeChanged("VARCHAR(100)", "varchar", 100, 0))
    assertTrue(typeChanged("VARCHAR(200)", "varchar", 100, 0))
    assertFalse(typeChanged("DECIMAL(19, 2)", "numeric", 19, 2))
    assertTrue(typeChanged("DECIMAL(19, 4)", "numeric", 19, 2))
    assertTrue(typeChanged("BIGINT", "varchar", 19, 0))
  }

  @Test
  fun keepsLiquibaseComparisonForColumnsWithoutContext() {
    // Without the attribute, the same BIGINT versus int8 pair counts as a type change.
    assertTrue(typeChanged("BIGINT", "int8", 19, 0, withContext = false))
  }

  private fun typeChanged(modelType: String, dbType: String, size: Int?, digits: Int?, withContext: Boolean = true): Boolean {
    val table = Table().setName("owner")
    val modelColumn = Column("c").setRelation(table).setType(DataType(modelType))
    if (withContext) modelColumn.setAttribute("generationContext", context.id)
    val dbColumn = Column("c").setRelation(table).setType(DataType(dbType).apply { columnSize = size; decimalDigits = digits })
    return DatabaseObjectComparatorFactory.getInstance().findDifferences(modelColumn, dbColumn, PostgresDatabase(), CompareControl())
      .isDifferent("type")
  }
}
