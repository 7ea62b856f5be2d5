/*
 * Tests ColumnDefinitionType, which splits a declared column definition into type, default and
 * not-null flag, and whose isTypeChanged tells whether that type differs from a Liquibase DataType
 * as the database reports it. The comparison runs under a DB2 generation context built on a
 * project that is opened per test instance and disposed after each test. db() builds the database
 * side and changed() asks the question.
 */
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.openapi.project.ProjectManager
import liquibase.structure.core.DataType
import liquibase.structure.core.DataType.ColumnSizeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

/** Whether a declared column type differs from the database's, with sizes, precision and the DB2 synonyms. */
class ColumnDefinitionTypeTest {
  private val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("column-types"))
  private val context = LiquibaseGenerationContext(project, null, JpaOrmFramework, DbType.DB2, emptyList())

  @After
  fun tearDown() = project.dispose()

  /**
   * A null argument leaves that property null, as for INT, which carries neither size nor digits.
   */
  private fun db(name: String, size: Int? = null, digits: Int? = null, unit: ColumnSizeUnit? = null) =
    DataType(name).apply { columnSize = size; decimalDigits = digits; columnSizeUnit = unit }

  private fun changed(declared: String, db: DataType) = ColumnDefinitionType(declared).isTypeChanged(db, context)

  @Test
  fun parsesTypeDefaultAndNotNull() {
    val type = ColumnDefinitionType("varchar(20) default 'new' not null")
    assertEquals(listOf("varchar(20)", "'new'", true), listOf(type.type, type.defaultValue, type.isNotNull))
  }

  @Test
  fun lengthAndPrecision() {
    assertFalse(changed("varchar(255)", db("VARCHAR", 255)))
    assertTrue(changed("varchar(100)", db("VARCHAR", 255)))
    // A declared type with no length gives nothing to compare, so it is not a change against a
    // database VARCHAR of 255.
    assertFalse(changed("varchar", db("VARCHAR", 255)))
    assertFalse(changed("varchar(255)", db("VARCHAR", 255, unit = ColumnSizeUnit.BYTE)))
    assertFalse(changed("decimal(10,2)", db("DECIMAL", 10, 2)))
    assertTrue(changed("decimal(10,2)", db("DECIMAL", 12, 2)))
  }

  @Test
  fun synonyms() {
    assertFalse(changed("character varying(255)", db("VARCHAR", 255)))
    assertFalse(changed("numeric(10,2)", db("DECIMAL", 10, 2)))
    assertFalse(changed("smallint", db("INT")))
    assertTrue(changed("int", db("BIGINT")))
  }
}
