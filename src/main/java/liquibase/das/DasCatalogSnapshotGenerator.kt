/*
 * Supplies the catalog for a DAS-backed snapshot: each request yields a Catalog marked default and
 * named from the database's default catalog name, and addTo attaches nothing.
 */
package liquibase.das

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Catalog

class DasCatalogSnapshotGenerator : DasSnapshotGenerator(Catalog::class.java) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        return Catalog(snapshot.database.defaultCatalogName).setDefault(true)
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
