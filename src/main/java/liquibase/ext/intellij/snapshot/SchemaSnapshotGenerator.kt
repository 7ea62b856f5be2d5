package liquibase.ext.intellij.snapshot

import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Catalog
import liquibase.structure.core.Schema

/**
 * Schemas of the ORM model: the default schema, which holds the entities without a schema of
 * their own, and every schema named by an entity or a sequence.
 */
class SchemaSnapshotGenerator : IntellijSnapshotGenerator(Schema::class.java, arrayOf(Catalog::class.java)) {

    override fun snapshotObject(example: DatabaseObject, snapshot: DatabaseSnapshot): DatabaseObject {
        if (example.snapshotId != null || example !is Schema) return example
        val name = example.name ?: IntellijDatabase.DEFAULT_SCHEMA
        return Schema(example.catalog, name).setDefault(name.equals(IntellijDatabase.DEFAULT_SCHEMA, ignoreCase = true))
    }

    override fun addTo(foundObject: DatabaseObject, snapshot: DatabaseSnapshot) {
        if (foundObject !is Catalog || !snapshot.snapshotControl.shouldInclude(Schema::class.java)) return
        val database = snapshot.database as IntellijDatabase
        (listOf(IntellijDatabase.DEFAULT_SCHEMA) + database.allSchemaNames).distinct()
            .forEach { foundObject.addDatabaseObject(Schema(foundObject, it)) }
    }
}
