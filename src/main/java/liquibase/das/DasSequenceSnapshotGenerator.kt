/*
 * Attaches sequences to a schema in a DAS-backed snapshot: addTo keeps DAS sequences whose schema
 * and catalog match the given schema, converts them, drops system sequences and links each one to
 * the schema. The owner lookup reads only the tables already attached to the schema when addTo
 * runs, so tables added later are not checked.
 */
package liquibase.das

import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.util.DasUtil
import com.intellij.liquibase.orm.db.DasDatabase

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence
import liquibase.structure.core.Table

class DasSequenceSnapshotGenerator : DasSnapshotGenerator(Sequence::class.java, arrayOf(Schema::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
        if (snapshot.getSnapshotControl().shouldInclude(Sequence::class.java) && foundObject is Schema) {
            val dasDatabase = snapshot.database as DasDatabase
            val dasSequences = DasUtil.getSchemaElements(dasDatabase.getDbDataSource(), BasicSequence::class.java)
                    .filter { filterDasObjectByDataStore(it, foundObject.catalog?.name, foundObject.name) }
            val sequences = DasToDbObjectsConverter.createSequences(dasSequences)
            for (sequence in sequences) {
                // System sequences are skipped before they get a schema or an owner.
                if (dasDatabase.isSystemObject(sequence)) continue;
                sequence.setSchema(foundObject)
                // identify table owner of the sequence, if any
                val tables = foundObject.getDatabaseObjects(Table::class.java)
                for (table in tables) {
                    for (c in table.columns) {
                        // A column whose sequence attribute equals this sequence's name marks its
                        // table as owner; when several tables match, the last table scanned wins.
                        val sequenceName = c.getAttribute("sequence", String::class.java)
                        if (sequenceName == sequence.name)
                            sequence.setAttribute("owned", table.name)
                    }
                }
                foundObject.addDatabaseObject(sequence)
            }
        }
    }
}
