/*
 * Builds, for one database type, the table model a diff compares against. getTableAttributes
 * resolves a physical table to an entity, join table or collection table, getJavaType gives each
 * column's SQL type, and the other methods derive indexes, unique constraints and foreign keys.
 * Join and collection tables are derived from the entity attributes again on each lookup; nothing
 * is cached. The naming strategy and DatabaseMigrationConfig are read at each call, so their
 * current values always apply.
 */
package com.intellij.liquibase.orm.ddl

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.AssociationType
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.model.JoinTableAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.reference.PossiblyPkTableEntityAttribute
import com.intellij.jpa.jpb.model.reference.TableAttributesInfo
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.ColumnDefinitionType
import com.intellij.liquibase.orm.JavaType
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.MappingType.SqlTypeParameter
import com.intellij.liquibase.orm.ddl.model.JForeignKey
import com.intellij.liquibase.orm.ddl.model.JIndex
import com.intellij.liquibase.orm.ddl.model.JTable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import liquibase.structure.core.ForeignKeyConstraintType

/**
 * The DDL model of the JPA entities for one database type: the tables with their columns and
 * types, keys, indexes and unique constraints, including join and collection tables. Column names
 * are logical (the physical naming strategy is applied when snapshot objects are created); table
 * names given to and returned from here are physical.
 */
class LiquibaseGenerator(val project: Project, private val module: Module?, val dbType: DbType) {
  /**
   * Looked up again on each use.
   */
  private val namingStrategy: PhysicalNamingStrategy get() = PhysicalNamingStrategy.getInstance(project, module)

  fun tableName(entity: Entity): String = namingStrategy.toTableName(entity.table)

  /**
   * The first argument may be logical or physical; how they match is up to the naming strategy.
   */
  private fun isTable(logicalOrPhysical: String, physical: String) =
    namingStrategy.compareLogicalWithPhysicalTableNames(logicalOrPhysical, physical)

  /**
   * Entity tables are tried first, then join tables, then collection tables; null if none matches.
   * A schema missing on either side matches any schema.
   */
  fun getTableAttributes(schema: String?, table: String, entities: List<OrmEntity>): TableAttributesInfo? {
    val entity = entities.filterIsInstance<Entity>().firstOrNull { e ->
      isTable(e.table, table) && (schema == null || e.schema == null || namingStrategy.compareSchema(e.schema!!, schema))
    }
    // Only columns of the entity's own table: inverse sides and to-many associations drop out,
    // embedded attributes are flattened.
    if (entity != null) return TableAttributesInfo(entity, columnAttributesOf(entity))
    findJoinTableAttribute(table, entities)?.let { return TableAttributesInfo(it.entity, getJoinTableAttributes(it)) }
    findCollectionTableAttribute(table, entities)?.let { return TableAttributesInfo(it.entity, getCollectionTableAttributes(it)) }
    return null
  }

  /**
   * Anything that is not an Entity has no ids here.
   */
  fun getIdAttributes(entity: OrmEntity): List<OrmEntityAttribute> = (entity as? Entity)?.allAttributes?.filter { it.isId }.orEmpty()

  /**
   * The SQL type of an attribute's column: its column definition, else the user's mapping of its
   * Java type for this database, else the database's default mapping, with the attribute's length
   * or precision and scale. A reference takes the type of the referenced id; an unmapped Java type is an error.
   */
  fun getJavaType(attribute: OrmEntityAttribute, context: LiquibaseGenerationContext): JavaType {
    // Callers must pass an EntityAttribute; the cast throws otherwise.
    val attr = attribute as EntityAttribute
    // An explicit column definition is taken verbatim, ahead of any mapping.
    attr.columnDefinition?.let { return ColumnDefinitionType(it) }
    // Recurses into the target's first id attribute, so a reference to a reference ends at the
    // final id's type; BIGINT when the target has no id or is not an entity.
    if (isReference(attr)) return idOf(attr)?.let { getJavaType(it, context) } ?: ColumnDefinitionType("BIGINT")
    val settings = context.getMappingSettings(dbType)
    // The first mapping for the attribute's Java class with a non-blank SQL type wins.
    val userMapping = DatabaseMigrationConfig.getInstance(project).state.databaseInfos
      .firstOrNull { it.dbmsId == DbType.getMainType(dbType).id }?.mappingTypes
      ?.firstOrNull { it.javaClass == attr.type.fqn && !it.sqlType.isNullOrBlank() }
    if (userMapping != null) {
      val parameters = when (userMapping.sqlTypeParameter) {
        // With no size on the attribute, "NVARCHAR" with LENGTH gives "NVARCHAR(255)", and
        // PRECISION_SCALE with precision 10 and no scale gives "(10, 2)".
        SqlTypeParameter.LENGTH -> "(${attr.length ?: DEFAULT_LENGTH})"
        SqlTypeParameter.PRECISION_SCALE -> "(${attr.precision ?: DEFAULT_PRECISION}, ${attr.scale ?: DEFAULT_SCALE})"
        else -> ""
      }
      return ColumnDefinitionType(userMapping.sqlType + parameters)
    }
    // The fallback order is the JDBC type code mapping, then the basic type (LOB types become CLOB
    // or BLOB, else the mapping of the type or its boxed form), then an enum (ORDINAL as INT,
    // otherwise VARCHAR(255)), and finally an error naming entity#attribute.
    val basic = BasicDatatype.byFqn(attr.type.fqn)
    val sqlType = attr.jdbcType?.let { settings.jdbcTypeCodeMappings[it] }
      ?: basic?.let { if (attr.isLob) lobType(it) else settings.mappingTypes[it] ?: settings.mappingTypes[boxed(it)] }
      ?: attr.enumerated?.let { if (it.equals("ORDINAL", true)) "INT" else "VARCHAR($DEFAULT_LENGTH)" }
      ?: throw IllegalStateException(LiquibaseResourceBundle.messageWithColon("cannot.map.sql.type") + " " +
        (attr.entity?.let { it.fqn ?: it.name } ?: "?") + "#" + attr.name)
    // The attribute's size replaces the default mapping's parameters, length ahead of precision,
    // with scale 0 when unset: "VARCHAR(255)" with length 100 gives "VARCHAR(100)", and
    // "DECIMAL(19, 2)" with precision 10 gives "DECIMAL(10, 0)". A type without "(" is kept as is.
    val baseType = sqlType.substringBefore('(').trim()
    return ColumnDefinitionType(when {
      '(' !in sqlType -> sqlType
      attr.length != null -> "$baseType(${attr.length})"
      attr.precision != null -> "$baseType(${attr.precision}, ${attr.scale ?: 0})"
      else -> sqlType
    })
  }

  /**
   * Class names containing "String" or starting with "char" get CLOB; every other type gets BLOB.
   */
  private fun lobType(type: BasicDatatype) = if (type.fqn.contains("String") || type.fqn.startsWith("char")) "CLOB" else "BLOB"

  /**
   * Another, non-primitive datatype that isSame reports equal, tried when the mapping lacks the
   * given one.
   */
  private fun boxed(type: BasicDatatype) = BasicDatatype.entries.firstOrNull { it != type && !it.isPrimitive && it.isSame(type) }

  /** Whether an attribute's column may hold null: ids never, references as their join column says. */
  fun isNullable(attribute: OrmEntityAttribute): Boolean {
    val attr = attribute as EntityAttribute
    // Only the first join column is consulted; with none the reference counts as nullable, and the
    // attribute's own flag must allow null too.
    return !attr.isId && (attr.joinColumns.firstOrNull()?.isNullable ?: true) && attr.isNullable
  }

  fun generateIndexes(entity: OrmEntity): List<JIndex> {
    val jpaEntity = entity as? Entity ?: return emptyList()
    return jpaEntity.indexes.map { JIndex(it.getNameNN(tableName(jpaEntity)), it.isUnique, it.attributes) }
  }

  /** Declared unique constraints, then single unique columns (a one-to-one reference is unique). */
  fun getUniqueConstraints(table: String, entity: OrmEntity?, entities: List<OrmEntity>): List<Index> {
    val jpaEntity = entity as? Entity ?: return emptyList()
    // Declared constraints as lower-case column lists, so a single unique column is not repeated
    // when a declared constraint has just that column.
    val declared = jpaEntity.uniqueConstraints.map { it.attributes.map { c -> c.lowercase() } }.toSet()
    val unique = columnAttributesOf(jpaEntity)
      .filter { !it.isId && (it.isUnique || it.association == AssociationType.ONE_TO_ONE) }
      .map { Index(null, listOf(columnNameOf(it)), true) }
      .filter { it.attributes.map { c -> c.lowercase() } !in declared }
    // Declared constraints come first, then the derived unnamed ones.
    return jpaEntity.uniqueConstraints + unique
  }

  fun generateForeignKeysConstraints(entity: OrmEntity): List<JForeignKey> {
    val jpaEntity = entity as? Entity ?: return emptyList()
    val table = tableName(jpaEntity)
    // One key per reference whose type is an entity, named "FK_<table>_ON_<attribute>".
    return columnAttributesOf(jpaEntity).filter { isReference(it) && it.type is Entity }.map { attribute ->
      val target = attribute.type as Entity
      // Referenced columns are used only when every join column names one; otherwise the target's
      // id columns are used.
      val joinColumns = attribute.joinColumns.ifEmpty { null }
      JForeignKey(
        generateConstraintName("FK_", table, attribute.name, emptyList<String>()),
        JTable(tableName(target), target.catalog, target.schema),
        joinColumns?.map { it.name } ?: listOf(columnNameOf(attribute)),
        joinColumns?.mapNotNull { it.referencedColumn }?.takeIf { it.size == joinColumns.size } ?: idColumns(target),
        onDeleteAction(attribute.onDelete),
      )
    }
  }

  /**
   * Id column names in attribute order.
   */
  private fun idColumns(entity: Entity) = entity.allAttributes.filter { it.isId }.map { columnNameOf(it) }

  /**
   * "set null" becomes "SET_NULL" before matching; null or any other value gives no action.
   */
  private fun onDeleteAction(onDelete: String?): ForeignKeyConstraintType? = when (onDelete?.uppercase()?.replace(' ', '_')) {
    "CASCADE" -> ForeignKeyConstraintType.importedKeyCascade
    "SET_NULL" -> ForeignKeyConstraintType.importedKeySetNull
    "SET_DEFAULT" -> ForeignKeyConstraintType.importedKeySetDefault
    "RESTRICT" -> ForeignKeyConstraintType.importedKeyRestrict
    else -> null
  }

  /**
   * A constraint name: prefix and table, then "_ON_" and [suffix], then the columns, upper case,
   * cut to the configured maximum identifier length. "FK_", "pet", "owner" gives "FK_PET_ON_OWNER".
   */
  fun generateConstraintName(prefix: String, table: String, suffix: String?, columns: List<*>): String {
    // For prefix "FK_", table "pet", suffix "owner" and column "id" the parts are "FK_pet",
    // "ON_owner" and "id", joined as "FK_PET_ON_OWNER_ID".
    val name = (listOf(prefix + table) + listOfNotNull(suffix?.let { "ON_$it" }) + columns.map { it.toString() })
      .joinToString("_").uppercase()
    val maxLength = DatabaseMigrationConfig.getInstance(project).state.maxIdentifierLength
    // With a maximum of 10, "FK_PET_ON_OWNER" is cut to "FK_PET_ON_".
    return if (maxLength != null && maxLength > 0 && name.length > maxLength) name.substring(0, maxLength) else name
  }

  /** Join tables of the owning sides of many-to-many references, by physical name. */
  fun getJoinTables(entities: List<OrmEntity>): Map<String, JoinTableAttribute> = entities.filterIsInstance<Entity>()
    .flatMap { e -> e.allAttributes.filter { isJoinTableOwner(it) }.map { JoinTableAttribute(e, it) } }
    .associateBy { namingStrategy.toTableName(joinTableName(it)) }

  /**
   * A join table other than JoinTable.NULL_ANNOTATION also makes an owner, whatever the
   * association kind.
   */
  private fun isJoinTableOwner(attribute: EntityAttribute) = attribute.mappedBy == null && attribute.type is Entity &&
    (attribute.association == AssociationType.MANY_TO_MANY || attribute.joinTable !== JoinTable.NULL_ANNOTATION)

  /**
   * The default joins the logical tables, "owner" and "pet" giving "owner_pet"; callers apply the
   * naming strategy.
   */
  private fun joinTableName(jta: JoinTableAttribute) = jta.attribute.joinTable.name.takeIf { it.isNotBlank() }
    ?: (jta.entity.table + "_" + (jta.attribute.type as Entity).table)

  /**
   * The default name uses the entity name, not its table: Owner with attribute nicknames gives
   * "Owner_nicknames" before the naming strategy.
   */
  fun getCollectionTables(entities: List<OrmEntity>): List<CollectionTableAttribute> = entities.filterIsInstance<Entity>()
    .flatMap { e ->
      e.allAttributes.filter { it.association == AssociationType.ELEMENT_COLLECTION }
        .map { CollectionTableAttribute(e, it, namingStrategy.toTableName(it.collectionTable?.name?.takeIf { n -> n.isNotBlank() } ?: (e.name + "_" + it.name))) }
    }

  /**
   * Rebuilds all join tables of the entities and returns the first whose name matches.
   */
  fun findJoinTableAttribute(table: String, entities: List<OrmEntity>): JoinTableAttribute? =
    getJoinTables(entities).entries.firstOrNull { isTable(it.key, table) }?.value

  fun findCollectionTableAttribute(table: String, entities: List<OrmEntity>): CollectionTableAttribute? =
    getCollectionTables(entities).firstOrNull { isTable(it.tableName, table) }

  /** Columns of a join table: the owner's join columns, the target's (inverse) ones, and a soft-delete column. */
  fun getJoinTableAttributes(jta: JoinTableAttribute): Collection<EntityAttribute> {
    val attribute = jta.attribute
    val target = attribute.type as Entity
    // Owner columns take the join-column names by position, else "<entity name>_<id column>";
    // inverse ones use the attribute name as prefix, so Owner.pets gives "Owner_id" and "pets_id".
    val owner = joinColumns(attribute.joinTable.joinColumns.map { it.name }, jta.entity.name, jta.entity)
    val inverse = joinColumns(attribute.joinTable.inverseJoinColumns.map { it.name }, attribute.name, target)
    // The soft-delete column is Boolean and not marked as key, so the constraint methods skip it.
    return owner + inverse + listOfNotNull(attribute.softDelete?.let { PossiblyPkTableEntityAttribute(it.columnName, it.columnName, BasicDatatype.Boolean, false) })
  }

  /** Columns of a collection table: the owner's join columns, then the element column. */
  fun getCollectionTableAttributes(cta: CollectionTableAttribute): Collection<EntityAttribute> {
    val attribute = cta.attribute
    val owner = joinColumns(attribute.collectionTable?.joinColumns?.map { it.name }.orEmpty(), cta.entity.name, cta.entity)
    // An embeddable element contributes its flattened columns; any other element becomes one
    // column named after the attribute's column or name, keeping its nullability and size.
    val element = (attribute.type as? Entity)?.takeIf { it.isEmbeddable }?.let { columnAttributesOf(it) }
      ?: listOf(EntityAttribute(attribute.name, attribute.column ?: attribute.name, attribute.type, isNullable = attribute.isNullable,
        length = attribute.length, precision = attribute.precision, scale = attribute.scale))
    return owner + element
  }

  /** Key columns referencing [entity]'s id: as named, else "<prefix>_<id column>". */
  private fun joinColumns(names: List<String?>, prefix: String, entity: Entity): List<EntityAttribute> =
    entity.allAttributes.filter { it.isId }.mapIndexed { i, id ->
      val name = names.getOrNull(i) ?: (prefix + "_" + columnNameOf(id))
      // Marked as key columns, which generateJoinTableConstraints filters on. Names beyond the id
      // count are ignored, and missing ones take the default.
      PossiblyPkTableEntityAttribute(name, name, id.type, true)
    }

  fun generateJoinTableConstraints(entity: Entity, attribute: EntityAttribute): List<JForeignKey> {
    val jta = JoinTableAttribute(entity, attribute)
    val table = namingStrategy.toTableName(joinTableName(jta))
    val target = attribute.type as Entity
    val columns = getJoinTableAttributes(jta).filterIsInstance<PossiblyPkTableEntityAttribute>().filter { it.isPkAttribute }
    // The first ownerCount key columns reference the owner and the rest reference the target; a
    // side with no columns gets no key.
    val ownerCount = entity.allAttributes.count { it.isId }
    return listOf(entity to columns.take(ownerCount), target to columns.drop(ownerCount)).filter { it.second.isNotEmpty() }.map { (ref, cols) ->
      JForeignKey(generateConstraintName("FK_", table, ref.table, emptyList<String>()), JTable(tableName(ref), ref.catalog, ref.schema),
        cols.map { columnNameOf(it) }, idColumns(ref))
    }
  }

  fun generateCollectionTableConstraints(entity: Entity, attribute: EntityAttribute): List<JForeignKey> {
    // Matches the attribute by identity; an attribute without a collection table gives no keys.
    val cta = getCollectionTables(listOf(entity)).firstOrNull { it.attribute === attribute } ?: return emptyList()
    // Keeps the owner key columns; the element column built as a plain EntityAttribute is left
    // out.
    val columns = getCollectionTableAttributes(cta).filterIsInstance<PossiblyPkTableEntityAttribute>()
    return listOf(JForeignKey(generateConstraintName("FK_", cta.tableName, entity.table, emptyList<String>()),
      JTable(tableName(entity), entity.catalog, entity.schema), columns.map { columnNameOf(it) }, idColumns(entity)))
  }

  /** Join and collection tables declare no indexes of their own in the model. */
  fun generateCollectionTableIndexes(table: String, entity: Entity, attribute: EntityAttribute): List<JIndex> = emptyList()

  fun generateJoinTableIndexes(table: String, entity: Entity, attribute: EntityAttribute): List<JIndex> = emptyList()

  companion object {
    // Used for user mappings and string enums; precision and scale defaults apply only to user
    // mappings.
    private const val DEFAULT_LENGTH = 255
    private const val DEFAULT_PRECISION = 19
    private const val DEFAULT_SCALE = 2
  }
}

/** The column of a basic attribute, or of a reference's (first) join column: "<attribute>_<target id column>" by default. */
fun columnNameOf(attribute: EntityAttribute): String = attribute.column ?: attribute.joinColumns.firstOrNull()?.name
  ?: if (isReference(attribute)) attribute.name + "_" + (idOf(attribute)?.let { columnNameOf(it) } ?: "id") else attribute.name

/** Whether the attribute is the owning side of a to-one reference, i.e. has a foreign-key column. */
fun isReference(attribute: EntityAttribute) = attribute.mappedBy == null &&
  (attribute.association == AssociationType.MANY_TO_ONE || attribute.association == AssociationType.ONE_TO_ONE)

/**
 * The first id attribute only; null when the type is not an entity or has no id.
 */
private fun idOf(attribute: EntityAttribute): EntityAttribute? = (attribute.type as? Entity)?.allAttributes?.firstOrNull { it.isId }

/** The attributes that are columns of the entity's own table, embedded ones flattened. */
fun columnAttributesOf(entity: Entity): List<EntityAttribute> = entity.allAttributes.flatMap { attribute ->
  val embeddable = (attribute.type as? Entity)?.takeIf { it.isEmbeddable }
  when {
    // Inverse sides have no column in this table.
    attribute.mappedBy != null -> emptyList()
    // Embedded attributes are flattened recursively, but only when the association is unset or
    // EMBEDDED.
    embeddable != null && (attribute.association == null || attribute.association == AssociationType.EMBEDDED) -> columnAttributesOf(embeddable)
    // Basic attributes and owning to-one references stay; every other association drops out.
    attribute.association == null || isReference(attribute) -> listOf(attribute)
    else -> emptyList()
  }
}
