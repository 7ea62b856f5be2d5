/*
 * createRelations builds every non-view table with createTable first and then links foreign keys
 * in a second pass, so a key can point at a table that appears later in the list. The column
 * helper resolves key and index column names to the table's own Column objects.
 * getNonSystemSchemas and createSequences convert schemas and sequences on their own.
 */
package liquibase.das

import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasTable
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.psi.DbDataSource
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.liquibase.orm.db.DasDatabase
import liquibase.structure.core.Column
import liquibase.structure.core.DataType
import liquibase.structure.core.ForeignKey
import liquibase.structure.core.ForeignKeyConstraintType
import liquibase.structure.core.Index
import liquibase.structure.core.PrimaryKey
import liquibase.structure.core.Relation
import liquibase.structure.core.Sequence
import liquibase.structure.core.Table
import liquibase.structure.core.UniqueConstraint
import java.sql.DatabaseMetaData

/**
 * Turns the IDE's introspected DAS model into Liquibase structure objects. Tables come complete
 * (columns, primary key, outgoing foreign keys, indexes, unique constraints), so the other DAS
 * snapshot generators have nothing to add. Objects carry only what the ORM model's snapshot
 * carries too, so equal definitions compare equal.
 */
object DasToDbObjectsConverter {
  /**
   * Captures the sequence name in a nextval default. For example,
   * nextval('public."order_seq"'::regclass) yields order_seq: the schema prefix and the quotes
   * fall outside the group. Matching ignores case.
   */
  private val NEXTVAL = Regex("""nextval\('(?:[^']*\.)?"?([^'".]+)"?'""", RegexOption.IGNORE_CASE)

  fun getNonSystemSchemas(dataSource: DbDataSource): Iterable<DasNamespace> = dataSource.model.schemas.filter { !it.isSystem }

  /**
   * Each sequence carries only its name, start value and increment.
   */
  fun createSequences(dasSequences: List<BasicSequence>): List<Sequence> = dasSequences.map {
    Sequence().setName(it.name).setStartValue(it.startValue).setIncrementBy(it.incrementBy)
  }

  fun createRelations(dasTables: List<DasTable>, dbType: DbType?, database: DasDatabase): List<Relation> {
    // Views are skipped. The map keeps the input order, which is the order of the returned list.
    val tables = dasTables.filter { !it.isView }.associateWith { createTable(it) }
    for ((dasTable, table) in tables) {
      for (dasKey in dasTable.foreignKeys) {
        // The target is looked up by table name, and also by schema when the key names one. A
        // target outside the list becomes a bare Table that is not returned and has no columns.
        val refTable = tables.entries.firstOrNull { (t, _) -> t.name == dasKey.refTable && (dasKey.refSchema == null || t.schema.name == dasKey.refSchema) }?.value
          ?: Table(dasKey.refCatalog, dasKey.refSchema, dasKey.refTable)
        val fk = ForeignKey().setName(dasKey.name).setForeignKeyTable(table).setPrimaryKeyTable(refTable)
        dasKey.columns.forEach { fk.addForeignKeyColumn(column(table, it)) }
        // On a bare target table, column creates fresh Column objects.
        dasKey.refColumns.forEach { fk.addPrimaryKeyColumn(column(refTable, it)) }
        // No action and restrict (MariaDB's default) both leave the rule unset, as the model does.
        deleteRule(dasKey.deleteRule)?.let { fk.setDeleteRule(it) }
        // A key is recorded only on its own table, as an outgoing key.
        table.outgoingForeignKeys.add(fk)
      }
    }
    return tables.values.toList()
  }

  private fun createTable(dasTable: DasTable): Table {
    val table = Table().setName(dasTable.name)
    // Blank comments become null, the same as no comment.
    table.remarks = dasTable.comment?.takeIf { it.isNotBlank() }
    for (c in dasTable.columns) {
      val column = Column(c.name).setRelation(table)
      // Size and scale come straight from the introspected column.
      column.type = DataType(c.typeName).apply {
        columnSize = c.size
        decimalDigits = c.scale
      }
      column.setNullable(!c.isNotNull)
      column.remarks = c.comment?.takeIf { it.isNotBlank() }
      // An empty AutoIncrementInformation only marks the column as auto-increment.
      if (c.isAutoIncrement) column.autoIncrementInformation = Column.AutoIncrementInformation()
      // A default such as nextval('order_seq') stores "order_seq" in the column's "sequence"
      // attribute.
      c.default?.let { NEXTVAL.find(it) }?.let { column.setAttribute("sequence", it.groupValues[1]) }
      table.columns.add(column)
    }
    dasTable.primaryKey?.let { pk ->
      table.primaryKey = PrimaryKey().setName(pk.name).setTable(table).apply {
        // Passing columns.size as the position appends, so key columns keep their declared order.
        pk.columns.forEach { addColumn(columns.size, column(table, it)) }
      }
    }
    dasTable.indexes.forEach { i ->
      table.indexes.add(Index().setName(i.name).setRelation(table).setUnique(i.isUnique).apply {
        i.columns.forEach { addColumn(column(table, it)) }
      })
    }
    dasTable.uniqueKeys.forEach { u ->
      table.uniqueConstraints.add(UniqueConstraint().setName(u.name).setRelation(table).setClustered(false).apply {
        u.columns.forEach { addColumn(columns.size, column(table, it)) }
      })
    }
    return table
  }

  /** Keys and indexes list the table's own column objects, so the snapshot holds each column once. */
  private fun column(table: Table, name: String): Column = table.getColumn(name) ?: Column(name).setRelation(table)

  /**
   * Maps JDBC DatabaseMetaData rule codes onto Liquibase's constants of the same names. Only these
   * three codes are mapped.
   */
  private fun deleteRule(rule: Int): ForeignKeyConstraintType? = when (rule) {
    DatabaseMetaData.importedKeyCascade -> ForeignKeyConstraintType.importedKeyCascade
    DatabaseMetaData.importedKeySetNull -> ForeignKeyConstraintType.importedKeySetNull
    DatabaseMetaData.importedKeySetDefault -> ForeignKeyConstraintType.importedKeySetDefault
    else -> null
  }
}
