/*
 * Claims column snapshots and registers tables as its addTo target, yet returns each requested
 * column unchanged and attaches nothing to a table.
 */
package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Column
import liquibase.structure.core.Table

class DasColumnSnapshotGenerator : DasSnapshotGenerator(Column::class.java, arrayOf(Table::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
