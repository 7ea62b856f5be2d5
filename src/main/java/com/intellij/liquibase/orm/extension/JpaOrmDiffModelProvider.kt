/*
 * Answers the diff's ORM-neutral queries by casting each OrmEntity and OrmEntityAttribute to
 * Entity and EntityAttribute; anything else yields null or an empty list instead of an error.
 * Column names all go through columnNameOf, and sequence names go through the project's physical
 * naming strategy.
 */
package com.intellij.liquibase.orm.extension

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.liquibase.orm.ddl.columnAttributesOf
import com.intellij.liquibase.orm.ddl.columnNameOf
import com.intellij.openapi.project.Project
import liquibase.structure.core.Catalog
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence
import java.math.BigInteger

/**
 * The diff's view of JPA entities: @Table, @Column/@JoinColumn names and comments, and the
 * sequences of @GeneratedValue(strategy = SEQUENCE) ids (JPA's allocation size 50 and initial
 * value 1 unless the generator says otherwise).
 */
class JpaOrmDiffModelProvider : OrmDiffModelProvider() {
  override val framework: OrmFramework get() = JpaOrmFramework

  override fun getTableName(entity: OrmEntity): String? = (entity as? Entity)?.table

  override fun getSchemaName(entity: OrmEntity): String? = (entity as? Entity)?.schema

  override fun getComment(entity: OrmEntity): String? = (entity as? Entity)?.comment

  override fun getColumnName(attribute: OrmEntityAttribute, entity: OrmEntity): String? =
    (attribute as? EntityAttribute)?.let { columnNameOf(it) }

  override fun getColumnNames(project: Project, entity: OrmEntity, attribute: OrmEntityAttribute): Iterable<String?> {
    val attr = attribute as? EntityAttribute ?: return emptyList()
    val embeddable = (attr.type as? Entity)?.takeIf { it.isEmbeddable }
    // An embeddable type is checked first, giving one name per column attribute it has; a join on
    // two or more columns gives their names as written; anything else gives the attribute's single
    // column.
    return when {
      embeddable != null -> columnAttributesOf(embeddable).map { columnNameOf(it) }
      attr.joinColumns.size > 1 -> attr.joinColumns.map { it.name }
      else -> listOf(columnNameOf(attr))
    }
  }

  override fun getComment(attribute: OrmEntityAttribute): String? = (attribute as? EntityAttribute)?.comment

  override fun getSequences(project: Project, entities: List<OrmEntity>, dbType: DbType, schema: Schema?): Collection<Sequence> {
    val namingStrategy = PhysicalNamingStrategy.getInstance(project, null)
    // A schema passed in overrides each entity's own schema; after naming, sequences whose names
    // differ only in case collapse to the first one met, so entities sharing a generator yield one
    // sequence.
    return entities.filterIsInstance<Entity>().flatMap { entity ->
      entity.allAttributes.filter { it.isId && it.generator?.strategy == "SEQUENCE" }.map { id ->
        val generator = id.generator!!
        // Without sequenceName the name is the entity name plus _SEQ, e.g. entity Order gives
        // Order_SEQ before the naming strategy; generator is non-null here because the filter
        // required its strategy to be SEQUENCE.
        Sequence().setName(namingStrategy.toSequenceName(generator.sequenceName ?: (entity.name + "_SEQ")))
          .setStartValue(BigInteger.valueOf((generator.initialValue ?: 1).toLong()))
          .setIncrementBy(BigInteger.valueOf((generator.allocationSize ?: 50).toLong()))
          .setSchema(schema ?: entity.schema?.let { Schema(null as Catalog?, it) })
      }
    }.distinctBy { it.name.lowercase() }
  }
}
