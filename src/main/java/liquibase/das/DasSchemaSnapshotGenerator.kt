/*
 * Builds schemas for a DAS-backed snapshot: addTo fills a catalog with one Schema per non-system
 * DAS schema, and snapshotObject turns a schema example that has no snapshot id yet into a fresh
 * Schema flagged default by name.
 */
package liquibase.das

import com.intellij.liquibase.orm.db.DasDatabase

import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Catalog
import liquibase.structure.core.Schema

class DasSchemaSnapshotGenerator : DasSnapshotGenerator(Schema::class.java, arrayOf(Catalog::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        // Only a schema example without a snapshot id is rebuilt; the default match ignores case,
        // so an example named PUBLIC matches a default of public.
        if (example.getSnapshotId() == null && example is Schema) {
            val dasDatabase = snapshot.database as DasDatabase
            return Schema(example.getCatalog(), example.name)
                    .setDefault(dasDatabase.getDefaultSchemaName().equals(example.name, ignoreCase = true))
        }
        return example
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
        if (snapshot.getSnapshotControl().shouldInclude(Schema::class.java) && foundObject is Catalog) {
            val dasDatabase = snapshot.database as DasDatabase
            val catalog = dasDatabase.getDefaultCatalogName()
            for (dasSchema in DasToDbObjectsConverter.getNonSystemSchemas(dasDatabase.getDbDataSource())) {
                // With catalog support and a known default catalog, schemas whose DAS parent name
                // differs are skipped, and a schema with a null parent is skipped as well.
                if (dasDatabase.supportsCatalogs() && catalog != null && catalog != dasSchema.getDasParent()?.name) {
                    continue
                }
                foundObject.addDatabaseObject(Schema(foundObject, dasSchema.name))
            }
        }
    }
}
