package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Table
import liquibase.structure.core.UniqueConstraint

class DasUniqueConstraintSnapshotGenerator : DasSnapshotGenerator(UniqueConstraint::class.java, arrayOf(Table::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        // unique constraint is not created independently, it should be a part of table's schema
        return example
    }

    /**
     * Adds nothing to tables. Listing Table only gives this generator priority 200 for that type.
     */
    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
