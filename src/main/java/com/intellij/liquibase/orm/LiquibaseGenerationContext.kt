package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.liquibase.orm.ddl.Db2MappingSettings
import com.intellij.liquibase.orm.ddl.DbMappingSettings
import com.intellij.liquibase.orm.ddl.GenericMappingSettings
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.util.UUID

/**
 * The settings of one diff run: the persistence unit's module and ORM framework, the entities in
 * scope, and the database type the model is rendered for. Registered under [id] while the run
 * lasts, so that snapshot columns can name it (see [LiquibaseGenerationContextRegistry]).
 */
class LiquibaseGenerationContext(
  val project: Project,
  private val module: Module?,
  private val ormFramework: OrmFramework,
  val mainDbType: DbType,
  /** The entities to generate changes for. */
  val entities: List<OrmEntity>,
  /** All entities of the unit, for references from the ones in scope. */
  val allEntities: List<OrmEntity> = entities,
) {
  val id: UUID = UUID.randomUUID()
  private val generators = HashMap<DbType, LiquibaseGenerator>()
  private val mappingSettings = HashMap<DbType, DbMappingSettings>()

  fun getModule(): Module? = module

  fun getOrmFramework(): OrmFramework = ormFramework

  fun getGenerator(dbType: DbType): LiquibaseGenerator = generators.getOrPut(dbType) { LiquibaseGenerator(project, module, dbType) }

  fun getMappingSettings(dbType: DbType): DbMappingSettings = mappingSettings.getOrPut(dbType) {
    if (DbType.getMainType(dbType) == DbType.DB2) Db2MappingSettings(project) else GenericMappingSettings(project)
  }

  /** The type of a model column, by the type name its snapshot carries (the SQL type the model maps to). */
  fun getType(typeName: String): JavaType = ColumnDefinitionType(typeName)

  /** Liquibase's own tables never belong to the model. */
  fun isIgnoreTableName(physicalName: String): Boolean =
    LIQUIBASE_TABLES.any { it.equals(physicalName, ignoreCase = true) }

  companion object {
    private val LIQUIBASE_TABLES = listOf("DATABASECHANGELOG", "DATABASECHANGELOGLOCK")
  }
}
