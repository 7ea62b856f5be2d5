// Stand-in for the IDE host (database tools): the DAS model of a data source, as JDBC metadata describes it
package com.intellij.database.model

/**
 * The platform's DasObject also reports a kind, a comment and children; this stub has only a name
 * and a parent.
 */
interface DasObject {
  val name: String
  fun getDasParent(): DasObject?
}

class DasNamespace(override val name: String, private val parent: DasNamespace?, val isCatalog: Boolean, val isSystem: Boolean) : DasObject {
  val children: MutableList<DasObject> = ArrayList()
  override fun getDasParent(): DasNamespace? = parent
  override fun toString() = name
}

class DasTable(override val name: String, val schema: DasNamespace, val isView: Boolean, val comment: String?, val viewDefinition: String?) : DasObject {
  val columns: MutableList<DasColumn> = ArrayList()
  var primaryKey: DasPrimaryKey? = null
  val foreignKeys: MutableList<DasForeignKey> = ArrayList()
  val indexes: MutableList<DasIndex> = ArrayList()
  val uniqueKeys: MutableList<DasUniqueKey> = ArrayList()
  override fun getDasParent() = schema
  override fun toString() = "${schema.name}.$name"
}

class DasColumn(
  override val name: String, val table: DasTable, val position: Int, val jdbcType: Int, val typeName: String,
  val size: Int?, val scale: Int?, val isNotNull: Boolean, val default: String?, val isAutoIncrement: Boolean, val comment: String?,
) : DasObject {
  override fun getDasParent() = table
}

class DasPrimaryKey(override val name: String, val table: DasTable, val columns: List<String>) : DasObject {
  override fun getDasParent() = table
}

class DasForeignKey(
  override val name: String, val table: DasTable, val columns: List<String>, val refCatalog: String?, val refSchema: String?,
  val refTable: String, val refColumns: List<String>, val updateRule: Int, val deleteRule: Int, val deferrability: Int,
) : DasObject {
  override fun getDasParent() = table
}

class DasIndex(override val name: String, val table: DasTable, val isUnique: Boolean, val columns: List<String>, val descending: List<Boolean>) : DasObject {
  override fun getDasParent() = table
}

class DasUniqueKey(override val name: String, val table: DasTable, val columns: List<String>) : DasObject {
  override fun getDasParent() = table
}

class DasModel(
  val schemas: List<DasNamespace>, val currentCatalog: String?, val currentSchema: String?,
  val productName: String?, val productVersion: String?, val error: String?,
) {
  val catalogs: List<DasNamespace> get() = schemas.mapNotNull { it.getDasParent() }.distinct()
}
