// Stand-in for the IDE host (JPA model): entities, attributes and indexes as plain data read from .idea/jpa-model.xml
package com.intellij.jpa.jpb.model.model

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

interface Datatype {
  val fqn: String?
}

class OtherDatatype(override val fqn: String?) : Datatype {
  override fun toString() = fqn ?: "?"
}

object Datatypes {
  @Suppress("EnumEntryName")
  enum class BasicDatatype(override val fqn: kotlin.String, val isPrimitive: kotlin.Boolean = false) : Datatype {
    String("java.lang.String"), Boolean("java.lang.Boolean"), Byte("java.lang.Byte"), Short("java.lang.Short"),
    Integer("java.lang.Integer"), Long("java.lang.Long"), Float("java.lang.Float"), Double("java.lang.Double"),
    Character("java.lang.Character"), BigDecimal("java.math.BigDecimal"), BigInteger("java.math.BigInteger"),
    ByteArray("byte[]"), CharArray("char[]"), UUID("java.util.UUID"), Date("java.util.Date"), Calendar("java.util.Calendar"),
    SqlDate("java.sql.Date"), SqlTime("java.sql.Time"), Timestamp("java.sql.Timestamp"), LocalDate("java.time.LocalDate"),
    LocalTime("java.time.LocalTime"), LocalDateTime("java.time.LocalDateTime"), OffsetTime("java.time.OffsetTime"),
    OffsetDateTime("java.time.OffsetDateTime"), ZonedDateTime("java.time.ZonedDateTime"), Instant("java.time.Instant"),
    Duration("java.time.Duration"), Clob("java.sql.Clob"), Blob("java.sql.Blob"),
    boolean("boolean", true), byte("byte", true), short("short", true), int("int", true), long("long", true),
    float("float", true), double("double", true), char("char", true);

    fun isSame(other: Datatype?): kotlin.Boolean = other != null && (other === this || boxed() == (other as? BasicDatatype)?.boxed())

    private fun boxed(): BasicDatatype = if (!isPrimitive) this else when (this) {
      boolean -> Boolean; byte -> Byte; short -> Short; int -> Integer; long -> Long; float -> Float; double -> Double
      else -> Character
    }

    companion object {
      @JvmStatic
      fun byFqn(fqn: kotlin.String?): BasicDatatype? = entries.firstOrNull { it.fqn == fqn }
    }
  }
}

open class Entity @JvmOverloads constructor(
  override val name: String,
  override val fqn: String? = null,
  table: String? = null,
  val schema: String? = null,
  val catalog: String? = null,
  val isEmbeddable: Boolean = false,
) : Datatype, OrmEntity {
  val table: String = table ?: name
  var attributeList: List<EntityAttribute> = emptyList()
  override val attributes: List<EntityAttribute> get() = attributeList
  var indexes: List<Index> = emptyList()
  var uniqueConstraints: List<Index> = emptyList()
  var parentEntity: Entity? = null
  var comment: String? = null
  var isAudited: Boolean = false
  var project: Project? = null

  override val parent: Entity? get() = parentEntity
  override val ormFramework: OrmFramework get() = JpaOrmFramework

  override val classPsiPointer: SmartPsiElementPointer<PsiClass>? by lazy {
    val p = project ?: return@lazy null
    fqn?.let { EntitySearch.getInstance(p).findByQualifiedName(it) }?.let { SmartPointerManager.createPointer(it) }
  }

  val allAttributes: List<EntityAttribute> get() = attributes + (parentEntity?.allAttributes ?: emptyList())

  fun getAttributeByColumnName(column: String, ignoreCase: Boolean): EntityAttribute? =
    allAttributes.firstOrNull { it.column.equals(column, ignoreCase) }

  fun getAttributeByName(name: String): EntityAttribute? = allAttributes.firstOrNull { it.name == name }

  override fun toString() = name
}

enum class AssociationType { ONE_TO_ONE, MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY, ELEMENT_COLLECTION, EMBEDDED }

class JoinColumn @JvmOverloads constructor(val name: String?, val referencedColumn: String? = null, val isNullable: Boolean = true)

class IdGenerator @JvmOverloads constructor(
  val strategy: String, val sequenceName: String? = null, val allocationSize: Int? = null, val initialValue: Int? = null,
)

open class EntityAttribute @JvmOverloads constructor(
  override val name: String,
  val column: String? = null,
  val type: Datatype = Datatypes.BasicDatatype.String,
  val isId: Boolean = false,
  val isUnique: Boolean = false,
  val isNullable: Boolean = !isId,
  val length: Int? = null,
  val precision: Int? = null,
  val scale: Int? = null,
) : OrmEntityAttribute {
  var entity: Entity? = null
  var generator: IdGenerator? = null
  var association: AssociationType? = null
  var mappedBy: String? = null
  var joinColumns: List<JoinColumn> = emptyList()
  var joinTable: JoinTable = JoinTable.NULL_ANNOTATION
  var collectionTable: JoinTable? = null
  var softDelete: SoftDeleteModel? = null
  var columnDefinition: String? = null
  var comment: String? = null
  var defaultValue: String? = null
  var isLob: Boolean = false
  var enumerated: String? = null
  var jdbcType: HibernateSqlType? = null
  var converterType: String? = null
  var onDelete: String? = null

  val sequenceName: String? get() = generator?.sequenceName

  override fun toString() = name
}

class SoftDeleteModel(val columnName: String)

class Index @JvmOverloads constructor(val name: String?, val attributes: List<String>, val isUnique: Boolean = false) {
  fun getNameNN(tableName: String): String =
    name?.takeIf { it.isNotBlank() } ?: ((if (isUnique) "UC_" else "IDX_") + tableName + "_" + attributes.joinToString("_")).uppercase()
}

class JoinTableAttribute(val entity: Entity, val attribute: EntityAttribute)

class CollectionTableAttribute(val entity: Entity, val attribute: EntityAttribute, val tableName: String)

enum class TableSourceType { ENTITY, JOIN_TABLE, COLLECTION_TABLE }

object DbIdentifierHelper {
  @JvmStatic
  fun compareIdentifier(a: String?, b: String?): Boolean = a?.trim('"', '`')?.equals(b?.trim('"', '`'), true) ?: (b == null)
}

class EntityAttributePsi(val attribute: EntityAttribute?, val type: Datatype, val converter: Converter?) {
  class Converter(val typeClass: PsiClass?)

  companion object {
    @JvmStatic
    fun getInstance(field: com.intellij.psi.PsiField): EntityAttributePsi {
      val cls = field.containingClass
      val project = field.project
      val entity = cls?.qualifiedName?.let { EntitySearch.getInstance(project).findEntity(it) }
      val attr = entity?.getAttributeByName(field.name)
      val converter = attr?.converterType?.let { Converter(EntitySearch.getInstance(project).findByQualifiedName(it)) }
      return EntityAttributePsi(attr, attr?.type ?: OtherDatatype(null), converter)
    }
  }
}

class TableSourceNavigationPsiElement(val element: PsiElement, val sourceType: TableSourceType) : PsiElement by element
