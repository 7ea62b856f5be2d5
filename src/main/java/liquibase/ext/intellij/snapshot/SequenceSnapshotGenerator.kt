/*
 * snapshotObject returns a requested sequence as it is. When a schema is found, addTo asks the ORM
 * framework's provider for the sequences used by that schema's entities, sets each sequence's
 * schema to the found one and adds it to the schema.
 */
package liquibase.ext.intellij.snapshot

import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Schema
import liquibase.structure.core.Sequence

/**
 * Sequences the entities of a schema generate their ids from, as the ORM framework's provider
 * reports them.
 */
class SequenceSnapshotGenerator : IntellijSnapshotGenerator(Sequence::class.java, arrayOf(Schema::class.java)) {

    /**
     * A requested sequence is returned unchanged without any lookup.
     */
    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject = example

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
        // Only schemas are handled, and nothing is added when the snapshot excludes sequences.
        if (foundObject !is Schema || !snapshot.snapshotControl.shouldInclude(Sequence::class.java)) return
        val database = snapshot.database as IntellijDatabase
        // Only the entities of this schema are passed to the provider.
        val entities = database.getOrmEntitiesToProcess(foundObject)
        getOrmDiffModelProvider(snapshot).getSequences(database.project, entities, database.dbType, foundObject)
            .forEach { foundObject.addDatabaseObject(it.setSchema(foundObject)) }
    }
}
