package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.PrimaryKey
import liquibase.structure.core.Table

class DasPrimaryKeySnapshotGenerator : DasSnapshotGenerator(PrimaryKey::class.java, arrayOf(Table::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        // primary key is not created independently, it should be a part of table's schema
        return example
    }

    /**
     * Adds nothing to tables. Listing Table only lifts this generator's priority to 200 for that
     * type.
     */
    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
