package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.openapi.project.Project
import liquibase.Scope
import liquibase.database.DatabaseFactory
import liquibase.datatype.LiquibaseDataType
import liquibase.datatype.core.DatabaseFunctionType
import liquibase.datatype.core.UnknownType

/**
 * The SQL type names known for a database type, offered as completion in the type-mapping table.
 */
class LiquibaseDataTypeManager {
  /**
   * The names Liquibase gives its types on [dbType]'s database; with no database type (or one that
   * Liquibase does not know), Liquibase's own type names.
   */
  fun getAllDbTargetTypes(dbType: DbType?): Set<String> {
    val database = dbType?.let { type -> DatabaseFactory.getInstance().implementedDatabases.firstOrNull { it.shortName == type.getLiquibaseDbms() } }
    val dataTypes = Scope.getCurrentScope().serviceLocator.findInstances(LiquibaseDataType::class.java)
    return dataTypes.asSequence()
      .filter { it !is UnknownType && it !is DatabaseFunctionType }
      .mapNotNull { dataType ->
        if (database == null) dataType.name
        else if (!dataType.supports(database)) null
        else runCatching { dataType.toDatabaseDataType(database).type }.getOrNull()
      }
      .map { it.substringBefore('(').trim().uppercase() }
      .filter { it.isNotEmpty() }
      .toSortedSet()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LiquibaseDataTypeManager = project.getService(LiquibaseDataTypeManager::class.java)
  }
}
