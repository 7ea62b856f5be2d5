package liquibase.ext.intellij.snapshot

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Catalog

/**
 * The ORM model has a single catalog: the database's default one.
 */
class CatalogSnapshotGenerator : IntellijSnapshotGenerator(Catalog::class.java) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject =
        Catalog(snapshot.database.defaultCatalogName).setDefault(true)

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
    }
}
