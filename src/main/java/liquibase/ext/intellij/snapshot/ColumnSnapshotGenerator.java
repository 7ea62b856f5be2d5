/*
 * Builds column snapshots from the ORM model instead of a live database. When a Table is found,
 * addTo gets the table's ORM attributes from the LiquibaseGenerator and turns each attribute's
 * column name into a Column through the database's object factory. Duplicates are skipped; each
 * new column gets its relation, remarks and data type before it is appended to the table.
 * snapshotObject handles single-column lookups: it returns a same-named column already on the
 * snapshotted relation, or types the example itself.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute;
import com.intellij.jpa.jpb.model.reference.TableAttributesInfo;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashSet;
import java.util.Set;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.LiquibaseUtils;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.BooleanUtil;

public class ColumnSnapshotGenerator extends IntellijSnapshotGenerator {

    public ColumnSnapshotGenerator() {
        // Registered to add columns to the tables found during the snapshot.
        super(Column.class, new Class[]{Table.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Subtracting 5 places this generator below the priority the base class would otherwise
        // give it.
        return super.getPriority(objectType, database) - 5;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Column column = (Column) example;

        // Computed and descending columns are returned untouched, with no type lookup.
        if (BooleanUtil.isTrue(column.getComputed()) || BooleanUtil.isTrue(column.getDescending())) {
            return example;
        }

        // Only an untyped example needs resolving; an example that already has a type is returned
        // as is.
        if (column.getType() == null) {
            if (column.getRelation() == null) {
                throw new InvalidExampleException("No relation set on " + column);
            }

            // If the relation is already in the snapshot, its column with the same name (ignoring
            // case) is returned in place of the example.
            Relation relation = snapshot.get(column.getRelation());
            if (relation != null) {
                for (Column columnSnapshot : relation.getColumns()) {
                    if (columnSnapshot.getName().equalsIgnoreCase(column.getName())) {
                        return columnSnapshot;
                    }
                }
            }

            // Otherwise the example is typed in place and returned.
            snapshotColumn(column, snapshot);
        }

        return example;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (!(foundObject instanceof Table foundTable)) {
            return;
        }

        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        String tableName = foundObject.getName();

        Schema schema = foundTable.getSchema();
        // A default schema is passed as null, so only a non-default schema narrows the attribute
        // lookup.
        String schemaName = (schema != null && !schema.isDefault()) ? schema.getName() : null;

        TableAttributesInfo attributesInfo = database.getLiquibaseGenerator().getTableAttributes(schemaName, tableName, database.getOrmEntitiesToProcess());
        // Tables with no ORM mapping get no columns.
        if (attributesInfo == null) {
            return;
        }

        OrmDiffModelProvider ormDiffModelProvider = getOrmDiffModelProvider(snapshot);
        LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();
        Set<String> processedColumnNames = new HashSet<>();

        OrmEntity ormEntity = attributesInfo.getOrmEntity();

        for (OrmEntityAttribute ormEntityAttribute : attributesInfo.getOrmAttributes()) {
            String attrColumnName = ormDiffModelProvider.getColumnName(ormEntityAttribute, ormEntity);

            // Attributes for which the diff model provider yields no column name are skipped.
            if (StringUtil.isEmpty(attrColumnName)) {
                continue;
            }

            Column column = dbObjectFactory.createColumn(attrColumnName);
            String columnName = column.getName();
            // Deduplication uses the name as the factory returns it, so two attributes mapped to
            // the same column add it once; for example, two attributes both mapped to customer_id
            // give one column.
            if (!processedColumnNames.add(columnName)) {
                continue;
            }

            column.setRelation(foundTable);
            column.setRemarks(ormDiffModelProvider.getComment(ormEntityAttribute));

            // The data type is set before the column is added to the table, so the table never
            // holds an untyped column from this path.
            snapshotColumn(column, snapshot);

            foundTable.getColumns().add(column);
        }
    }

    /**
     * Shared by both paths: sets the column's data type from the snapshot's database, which must
     * be an IntellijDatabase or the cast throws.
     */
    protected static void snapshotColumn(Column column, DatabaseSnapshot snapshot) {
        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        LiquibaseUtils.setColumnDatatype(column, database);
    }
}
