/*
 * Base for the DAS snapshot generators: it holds the type each subclass builds and the parent
 * types it adds to. It ranks a generator only when the database is a DasDatabase. It also offers a
 * name filter that the table and sequence generators use when they collect DAS objects for a
 * schema.
 */
package liquibase.das

import com.intellij.database.model.DasObject
import com.intellij.database.util.DasUtil
import com.intellij.liquibase.orm.db.DasDatabase

import liquibase.database.Database
import liquibase.ext.intellij.snapshot.IntellijSnapshotGenerator
import liquibase.structure.DatabaseObject

abstract class DasSnapshotGenerator : IntellijSnapshotGenerator {

    protected constructor(defaultFor: Class<out DatabaseObject>?) : super(defaultFor)

    protected constructor(defaultFor: Class<out DatabaseObject>?, addsTo: Array<Class<out DatabaseObject>>?) : super(defaultFor, addsTo)

    override fun getPriority(objectType: Class<out DatabaseObject>, database: Database): Int {
        if (database is DasDatabase) {
            // Building the type gives priority 100 and adding to a matching parent type gives 200;
            // defaultFor is checked first, so a type that matches both gets 100.
            if (defaultFor != null && defaultFor.isAssignableFrom(objectType)) {
                return 100
            }
            if (addsTo() != null) {
                for (type in addsTo()) {
                    if (type.isAssignableFrom(objectType)) {
                        return 200
                    }
                }
            }
        }
        return PRIORITY_NONE
    }

    // test if das object matches data source name (catalog, schema)
    protected fun filterDasObjectByDataStore(dasObject: DasObject, catalogName: String?, schemaName: String?): Boolean {
        // filter by specific database/schema
        val objectSchema = DasUtil.getSchema(dasObject)
        // A blank object schema always passes; otherwise a null schemaName rejects the object, and
        // names are compared ignoring case.
        if (!objectSchema.isBlank() && !(schemaName?.equals(objectSchema, ignoreCase = true) ?: false))
            return false

        // filter by specified catalog
        val objectCatalog = DasUtil.getCatalog(dasObject)
        // Unlike the schema check, a null catalogName lets any catalog through; only a known
        // catalog that differs rejects the object.
        if (!objectCatalog.isBlank() && (catalogName?.let { !it.equals(objectCatalog, ignoreCase = true) }
                ?: false)) return false

        return true;
    }
}
