/*
 * Claims index snapshots and registers tables, foreign keys and unique constraints as addTo
 * targets, so getPriority ranks it 200 for those types on a DasDatabase; snapshotObject returns
 * the example unchanged and addTo attaches nothing.
 */
package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.ForeignKey
import liquibase.structure.core.Index
import liquibase.structure.core.Table
import liquibase.structure.core.UniqueConstraint

class DasIndexSnapshotGenerator : DasSnapshotGenerator(Index::class.java, arrayOf(Table::class.java,
        ForeignKey::class.java, UniqueConstraint::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        // index is not created independently, it should be a part of table's schema
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
