package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.openapi.project.Project
import liquibase.ext.intellij.database.connection.IntellijConnection

/**
 * Resolves the ORM entities an IntellijDatabase connection works on: those of its generation
 * context.
 */
class IntellijDatabaseManager(private val project: Project) {

  /** The entity in scope whose table is [tableName] (a physical name, compared as the naming strategy does). */
  fun findEntityByTableName(connection: IntellijConnection, tableName: String): OrmEntity? {
    val context = connection.getGenerationContext()
    val provider = OrmDiffModelProvider.getForFramework(context.getOrmFramework())
    val namingStrategy = PhysicalNamingStrategy.getInstance(project, context.getModule())
    return collectEntitiesToProcess(connection).firstOrNull { entity ->
      provider.getTableName(entity)?.let { namingStrategy.compareLogicalWithPhysicalTableNames(it, tableName) } == true
    }
  }

  fun collectEntitiesToProcess(connection: IntellijConnection): List<OrmEntity> = connection.getGenerationContext().entities

  fun collectAllEntities(connection: IntellijConnection): List<OrmEntity> = connection.getGenerationContext().allEntities

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IntellijDatabaseManager = project.getService(IntellijDatabaseManager::class.java)
  }
}
