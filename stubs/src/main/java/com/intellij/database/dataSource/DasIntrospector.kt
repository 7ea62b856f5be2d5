// Stand-in for the IDE host (database tools): reads the DAS model of a data source over JDBC (java.sql.DatabaseMetaData)
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.*
import com.intellij.database.model.basic.BasicSequence
import java.math.BigInteger
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.ResultSet

object DasIntrospector {
  private val SYSTEM_SCHEMAS = setOf("information_schema", "pg_catalog", "mysql", "performance_schema", "sys")

  fun isSystemSchema(name: String) = name.lowercase().let { it in SYSTEM_SCHEMAS || it.startsWith("pg_toast") || it.startsWith("pg_temp_") }

  fun introspect(ds: LocalDataSource): DasModel = try {
    ds.connect().use { read(it) }
  } catch (e: Exception) {
    DasModel(emptyList(), null, null, null, null, "${e.javaClass.simpleName}: ${e.message}")
  }

  fun read(c: Connection): DasModel {
    val md = c.metaData
    val catalog = runCatching { c.catalog }.getOrNull()
    val schemas = if (md.supportsSchemasInTableDefinitions()) {
      val cat = catalog?.let { DasNamespace(it, null, true, false) }
      md.schemas.rows { getString("TABLE_SCHEM") to getString("TABLE_CATALOG") }
        .filter { (_, schemaCatalog) -> schemaCatalog == null || catalog == null || schemaCatalog == catalog }
        .map { (s, _) -> DasNamespace(s, cat, false, isSystemSchema(s)) }
    } else {
      md.catalogs.rows { getString("TABLE_CAT") }.map { DasNamespace(it, DasNamespace(it, null, true, isSystemSchema(it)), false, isSystemSchema(it)) }
    }
    schemas.filter { !it.isSystem }.forEach { readSchema(c, md, it) }
    return DasModel(schemas, catalog, runCatching { c.schema }.getOrNull() ?: catalog.takeIf { !md.supportsSchemasInTableDefinitions() },
      md.databaseProductName, md.databaseProductVersion, null)
  }

  /**
   * Only tables, views, columns, keys, indexes and sequences are read; routines, triggers and
   * check constraints, which the IDE's model holds, stay absent here.
   */
  private fun readSchema(c: Connection, md: DatabaseMetaData, ns: DasNamespace) {
    val byCatalog = !md.supportsSchemasInTableDefinitions()
    val cat = if (byCatalog) ns.name else ns.getDasParent()?.name
    val sch = if (byCatalog) null else ns.name
    // View text comes only from information_schema.views; where that query fails, as on Oracle,
    // views get a null definition, unlike the IDE's per-database introspectors.
    val views = query(c, "select table_name, view_definition from information_schema.views where table_schema = ?", ns.name) { getString(1) to getString(2) }.toMap()
    val tables = LinkedHashMap<String, DasTable>()
    val sequenceNames = ArrayList<String>()
    md.getTables(cat, sch, "%", null).rows { Triple(getString("TABLE_NAME"), getString("TABLE_TYPE")?.uppercase() ?: "", getString("REMARKS")) }.forEach { (n, type, r) ->
      val remarks = r?.takeIf { it.isNotBlank() && !(type == "VIEW" && it == "VIEW") }
      when (type) {
        "TABLE", "BASE TABLE", "PARTITIONED TABLE" -> tables[n] = DasTable(n, ns, false, remarks, null)
        "VIEW", "MATERIALIZED VIEW" -> tables[n] = DasTable(n, ns, true, remarks, views[n])
        "SEQUENCE" -> sequenceNames += n
      }
    }
    md.getColumns(cat, sch, "%", "%").rows {
      val t = tables[getString("TABLE_NAME")] ?: return@rows
      t.columns += DasColumn(getString("COLUMN_NAME"), t, getInt("ORDINAL_POSITION"), getInt("DATA_TYPE"), getString("TYPE_NAME"),
        intOrNull("COLUMN_SIZE"), intOrNull("DECIMAL_DIGITS"), getInt("NULLABLE") == DatabaseMetaData.columnNoNulls,
        getString("COLUMN_DEF")?.takeIf { !it.equals("NULL", true) }, getString("IS_AUTOINCREMENT") == "YES", getString("REMARKS"))
    }
    tables.values.forEach { it.columns.sortBy { col -> col.position } }
    for (t in tables.values.filter { !it.isView }) {
      md.getPrimaryKeys(cat, sch, t.name).rows { Triple(getString("PK_NAME"), getInt("KEY_SEQ"), getString("COLUMN_NAME")) }
        .sortedBy { it.second }.takeIf { it.isNotEmpty() }
        ?.let { pk -> t.primaryKey = DasPrimaryKey(pk[0].first ?: "${t.name}_pkey", t, pk.map { it.third }) }
      md.getImportedKeys(cat, sch, t.name).rows {
        listOf(getString("FK_NAME"), getString("FKCOLUMN_NAME"), getString("PKTABLE_CAT"), getString("PKTABLE_SCHEM"), getString("PKTABLE_NAME"),
          getString("PKCOLUMN_NAME"), getInt("KEY_SEQ"), getInt("UPDATE_RULE"), getInt("DELETE_RULE"), getInt("DEFERRABILITY"))
      }.groupBy { (it[0] ?: "${t.name}_${it[4]}_fk") to it[4] }.forEach { (key, rows) ->
        val r = rows.sortedBy { it[6] as Int }
        val f = r[0]
        t.foreignKeys += DasForeignKey(key.first as String, t, r.map { it[1] as String }, f[2] as String?, f[3] as String?, f[4] as String,
          r.map { it[5] as String }, f[7] as Int, f[8] as Int, f[9] as Int)
      }
      md.getIndexInfo(cat, sch, t.name, false, true).rows {
        if (getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) return@rows null
        listOf(getString("INDEX_NAME") ?: return@rows null, !getBoolean("NON_UNIQUE"), getInt("ORDINAL_POSITION"), getString("COLUMN_NAME"), getString("ASC_OR_DESC") == "D")
      }.filterNotNull().groupBy { it[0] as String }.forEach { (n, rows) ->
        val r = rows.sortedBy { it[2] as Int }.filter { it[3] != null }
        t.indexes += DasIndex(n, t, rows[0][1] as Boolean, r.map { it[3] as String }, r.map { it[4] as Boolean })
      }
    }
    query(c, """select tc.table_name, tc.constraint_name, k.column_name from information_schema.table_constraints tc
        join information_schema.key_column_usage k on k.constraint_schema = tc.constraint_schema and k.constraint_name = tc.constraint_name and k.table_name = tc.table_name
        where tc.constraint_type = ? and tc.table_schema = ? order by tc.table_name, tc.constraint_name, k.ordinal_position""", "UNIQUE", ns.name) {
      Triple(getString(1), getString(2), getString(3))
    }.groupBy { it.first to it.second }.forEach { (k, rows) ->
      tables[k.first]?.let { t -> t.uniqueKeys += DasUniqueKey(k.second, t, rows.map { it.third }) }
    }
    ns.children += tables.values
    ns.children += readSequences(c, md, ns, sequenceNames)
  }

  /**
   * Sequence attributes come only from information_schema.sequences, pg_sequences or a query on
   * the sequence itself; elsewhere they stay null, whereas the IDE reads them per database.
   */
  private fun readSequences(c: Connection, md: DatabaseMetaData, ns: DasNamespace, names: List<String>): List<BasicSequence> {
    if (names.isEmpty()) return emptyList()
    val cols = "start_value, increment, minimum_value, maximum_value, cycle_option"
    val hasInfo = query(c, "select 1 from information_schema.tables where lower(table_schema) = ? and lower(table_name) = ?", "information_schema", "sequences") { 1 }.isNotEmpty()
    val info = if (!hasInfo) emptyMap() else
      query(c, "select sequence_name, $cols from information_schema.sequences where sequence_schema = ?", ns.name) { getString(1) to seqAttrs(2) }.toMap()
    val q = md.identifierQuoteString.trim()
    return names.map { n ->
      val a = info[n] ?: when {
        Dbms.fromUrl(md.url) == Dbms.POSTGRES -> query(c, "select start_value, increment_by, min_value, max_value, cycle from pg_catalog.pg_sequences where schemaname = ? and sequencename = ?", ns.name, n) { seqAttrs(1) }
        !hasInfo -> query(c, "select $cols from $q${ns.name}$q.$q$n$q") { seqAttrs(1) }
        else -> emptyList()
      }.firstOrNull()
      BasicSequence(n, ns, a?.get(0) as BigInteger?, a?.get(1) as BigInteger?, a?.get(2) as BigInteger?, a?.get(3) as BigInteger?, a?.get(4) as Boolean?)
    }
  }

  private fun ResultSet.seqAttrs(from: Int): List<Any?> =
    (from until from + 4).map { getString(it)?.trim()?.toBigIntegerOrNull() } + getString(from + 4)?.let { it == "1" || it.equals("YES", true) || it == "t" || it == "true" }

  private fun ResultSet.intOrNull(col: String): Int? = getInt(col).takeIf { !wasNull() }

  private fun <T> ResultSet.rows(f: ResultSet.() -> T): List<T> = use { rs -> buildList { while (rs.next()) add(rs.f()) } }

  private fun <T> query(c: Connection, sql: String, vararg args: String, f: ResultSet.() -> T): List<T> = try {
    c.prepareStatement(sql).use { st -> args.forEachIndexed { i, a -> st.setString(i + 1, a) }; st.executeQuery().rows(f) }
  } catch (e: java.sql.SQLException) {
    emptyList()
  }
}
