package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.structure.core.Column
import liquibase.structure.core.Table

/**
 * Creates the Liquibase structure objects of the ORM model snapshot, with physical names.
 */
interface LiquibaseModelObjectFactory {
  fun createColumn(name: String): Column

  fun createTable(name: String): Table

  /** A column as an index or key lists it (not computed). */
  fun createIndexColumn(name: String): Column = createColumn(name).setComputed(false)

  fun getNamingStrategy(): PhysicalNamingStrategy
}

/**
 * Names model objects with the physical naming strategy of the project or module.
 */
class LiquibaseModelObjectFactoryBean(private val project: Project, private val module: Module?) : LiquibaseModelObjectFactory {
  override fun getNamingStrategy(): PhysicalNamingStrategy = PhysicalNamingStrategy.getInstance(project, module)

  override fun createColumn(name: String): Column = Column(getNamingStrategy().toColumnName(name))

  override fun createTable(name: String): Table = Table().setName(getNamingStrategy().toTableName(name))
}

/**
 * Used while no project is known: names are kept as given.
 */
object StubLiquibaseModelObjectFactory : LiquibaseModelObjectFactory {
  override fun getNamingStrategy(): PhysicalNamingStrategy = PhysicalNamingStrategy(PhysicalNamingStrategy.STANDARD, false)

  override fun createColumn(name: String): Column = Column(name)

  override fun createTable(name: String): Table = Table().setName(name)
}
