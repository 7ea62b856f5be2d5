/*
 * Checks DB2's three comparison methods against tables of cases. Each test maps its cases to a
 * list of booleans and compares the whole list in one assertion, so a failure shows the full
 * expected and actual row. Every test instance opens its own project in a fresh temporary
 * directory and disposes it afterwards.
 */
package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.openapi.project.ProjectManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.file.Files

/** DB2's precision, type and length change rules. */
class Db2MappingSettingsTest {
  /**
   * JUnit builds a new instance per test, so each test gets its own project. The settings on the
   * next line are built from this project, so the two must stay in this order.
   */
  private val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("db2-mapping"))
  private val settings = Db2MappingSettings(project)

  /**
   * Disposes the project opened at construction so projects do not pile up across tests.
   */
  @After
  fun tearDown() = project.dispose()

  /**
   * Each pair is (attribute precision, database precision) for a decimal column on both sides. For
   * example, null against 5 and 10 against 10 are unchanged, while 255 against 2000 is changed.
   */
  @Test
  fun precisionChanged() = assertEquals(
    listOf(false, false, true, true, false),
    listOf(null to 5, null to 2000, 255 to 2000, null to 500, 10 to 10).map { (attr, db) -> settings.precisionChanged(attr, db, "decimal", "decimal") }
  )

  /**
   * A UUID as CHAR(36) is unchanged but as CHAR(16) is changed. A String as CHAR(10) is unchanged
   * but as CHAR(1) is changed.
   */
  @Test
  fun typeChanged() = assertEquals(
    listOf(false, true, false, true, false, true),
    listOf(
      settings.typeChanged(BasicDatatype.UUID, "uuid", "CHAR", 36),
      settings.typeChanged(BasicDatatype.UUID, "uuid", "CHAR", 16),
      settings.typeChanged(BasicDatatype.String, "VARCHAR", "CHAR", 10),
      settings.typeChanged(BasicDatatype.String, "VARCHAR", "CHAR", 1),
      settings.typeChanged(BasicDatatype.Boolean, "BOOLEAN", "SMALLINT", 0),
      settings.typeChanged(BasicDatatype.Long, "BIGINT", "INT", 0),
    )
  )

  /**
   * A CLOB with no length matches 1048576, while an explicit 500 differs. A varchar of 255 matches
   * 255, while 100 differs.
   */
  @Test
  fun lengthChanged() = assertEquals(
    listOf(false, true, false, true),
    listOf(
      settings.lengthChanged("clob", "CLOB", null, 1048576),
      settings.lengthChanged("clob", "CLOB", 500, 1048576),
      settings.lengthChanged("varchar", "VARCHAR", 255, 255),
      settings.lengthChanged("varchar", "VARCHAR", 100, 255),
    )
  )
}
