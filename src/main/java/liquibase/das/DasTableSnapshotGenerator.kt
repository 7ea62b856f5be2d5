/*
 * Fills a schema with tables in a DAS-backed snapshot: addTo picks DAS tables that match the
 * schema and its catalog, converts them using the database type and skips system objects. It then
 * adds each table and its outgoing foreign keys to the schema, while snapshotObject returns the
 * example unchanged.
 */
package liquibase.das

import com.intellij.database.util.DasUtil
import com.intellij.liquibase.orm.db.DasDatabase

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Schema
import liquibase.structure.core.Table

class DasTableSnapshotGenerator : DasSnapshotGenerator(Table::class.java, arrayOf(Schema::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
        if (snapshot.getSnapshotControl().shouldInclude(Table::class.java) && foundObject is Schema) {
            val dasDatabase = snapshot.database as DasDatabase
            val catalog = foundObject.catalog
            val dasTables = DasUtil.getTables(dasDatabase.getDbDataSource())
                    .filter { filterDasObjectByDataStore(it, catalog?.name, foundObject.name) }
            val tables = DasToDbObjectsConverter.createRelations(dasTables,
                    dasDatabase.getDbProperties().type, dasDatabase)
            for (table in tables) {
                // System tables are dropped before they are linked to the schema or contribute
                // foreign keys.
                if (dasDatabase.isSystemObject(table)) continue;
                table.setSchema(foundObject)
                foundObject.addDatabaseObject(table)
                // add the table's outgoing foreign keys to the schema
                if (table is Table) {
                    for (fk in table.outgoingForeignKeys) {
                        foundObject.addDatabaseObject(fk)
                    }
                }
            }
        }
    }
}
