package com.intellij.liquibase.orm.extension

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

/**
 * The ORM-neutral view of the model that the diff reads: table, column and schema names (logical,
 * before the physical naming strategy), comments and sequences. One per ORM framework.
 */
abstract class OrmDiffModelProvider {
  abstract val framework: OrmFramework

  abstract fun getTableName(entity: OrmEntity): String?

  abstract fun getSchemaName(entity: OrmEntity): String?

  abstract fun getComment(entity: OrmEntity): String?

  abstract fun getColumnName(attribute: OrmEntityAttribute, entity: OrmEntity): String?

  /** The columns an attribute maps to: one for a basic attribute or a reference, several for a composite one. */
  abstract fun getColumnNames(project: Project, entity: OrmEntity, attribute: OrmEntityAttribute): Iterable<String?>

  abstract fun getComment(attribute: OrmEntityAttribute): String?

  /** The sequences the entities' ids are generated from, in [schema] when given. */
  abstract fun getSequences(project: Project, entities: List<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence>

  companion object {
    private val EP_NAME = ExtensionPointName<OrmDiffModelProvider>("com.intellij.liquibase.orm.ormDiffModelProvider")

    /** The providers of the frameworks that have persistence units in [project]. */
    fun getAllForProject(project: Project): List<OrmDiffModelProvider> = EP_NAME.extensionList.filter { provider ->
      runCatching { OrmUnitsProvider.getForFramework(provider.framework).getUnits(project).isNotEmpty() }.getOrDefault(false)
    }

    fun getForFramework(framework: OrmFramework): OrmDiffModelProvider = EP_NAME.extensionList.firstOrNull { it.framework == framework }
      ?: throw IllegalArgumentException("No diff model provider for $framework")
  }
}
