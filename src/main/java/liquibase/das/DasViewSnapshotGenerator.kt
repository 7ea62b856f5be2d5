/*
 * Claims view snapshots and registers schemas as its addTo target, but returns each requested view
 * unchanged and adds no views to a schema.
 */
package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Schema
import liquibase.structure.core.View

class DasViewSnapshotGenerator : DasSnapshotGenerator(View::class.java, arrayOf(Schema::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
