package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.ForeignKey
import liquibase.structure.core.Table

class DasForeignKeySnapshotGenerator : DasSnapshotGenerator(ForeignKey::class.java, arrayOf(Table::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        // foreign key is not created independently, it should be a part of table's schema
        return example
    }

    /**
     * Lists tables as parents but adds nothing. Outgoing keys reach the schema through the table
     * generator instead.
     */
    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
