/*
 * Produces Liquibase Table objects for a schema from the IDE's ORM model. addTo, called for each
 * Schema, collects table names in three passes: entity tables, then join tables, then collection
 * tables. It skips any name the naming strategy matches to one already seen, and any name the
 * generation context ignores. Each remaining table goes through snapshotObject before it is added
 * to the schema. snapshotObject rebuilds the table for an entity in the processing set, returns
 * null for an entity outside it, and returns other tables unchanged.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy;
import com.intellij.jpa.jpb.model.model.CollectionTableAttribute;
import com.intellij.jpa.jpb.model.model.JoinTableAttribute;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.StubLiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.LiquibaseUtils;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

public class TableSnapshotGenerator extends IntellijSnapshotGenerator {

    public TableSnapshotGenerator() {
        // Registered for Table with Schema as the container type, so addTo receives each Schema
        // found during the snapshot.
        super(Table.class, new Class[]{Schema.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // A table that already has a snapshot id has been processed, so it is returned as is.
        if (example.getSnapshotId() != null) return example;

        OrmEntity entity = findOrmEntity(example, snapshot);
        // Join and collection tables map to no entity; they keep the name and schema set in
        // addTableToSchema.
        if (entity == null) return example;

        if (!isEntityIncludedInContext(entity, snapshot)) {
            return null;
        }

        OrmDiffModelProvider ormDiffModelProvider = getOrmDiffModelProvider(snapshot);

        IntellijDatabase intellijDatabase = LiquibaseUtils.getIntellijDatabase(snapshot);
        // When the snapshot yields no IntellijDatabase, a stub factory creates the table instead.
        LiquibaseModelObjectFactory dbObjectFactory = intellijDatabase == null ? StubLiquibaseModelObjectFactory.INSTANCE
                : intellijDatabase.getDbObjectFactory();

        String tableName = ormDiffModelProvider.getTableName(entity);
        if (tableName == null) {
            throw new IllegalArgumentException("Cannot determine table name for " + entity.getName());
        }

        // The table is recreated under the provider's name rather than the example's name, and it
        // takes the example's schema.
        Table table = dbObjectFactory.createTable(tableName);
        LOG.debug("Found table " + table.getName());

        table.setSchema(example.getSchema());
        table.setRemarks(ormDiffModelProvider.getComment(entity));

        return table;
    }

    /**
     * Returns a boxed Boolean, but every path yields true or false, never null.
     */
    private static Boolean isEntityIncludedInContext(OrmEntity ormEntity, DatabaseSnapshot snapshot) {
        // Besides identity, an entity matches when its name and class pointer are equal
        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        List<OrmEntity> entitiesToProcess = database.getOrmEntitiesToProcess();

        // A quick membership check first; the loop below catches a different instance that stands
        // for the same entity.
        if (entitiesToProcess.contains(ormEntity)) {
            return true;
        }

        String entityName = ormEntity.getName();

        for (OrmEntity entity : entitiesToProcess) {
            if (entityName.equals(entity.getName()) &&
                    Objects.equals(entity.getClassPsiPointer(), ormEntity.getClassPsiPointer())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (!snapshot.getSnapshotControl().shouldInclude(Table.class)) {
            return;
        }

        if (foundObject instanceof Schema schema) {
            IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
            // Only this schema's entities are used, and the join and collection lookups below use
            // the same list.
            List<OrmEntity> ormEntities = database.getOrmEntitiesToProcess(schema);

            OrmDiffModelProvider ormDiffModelProvider = getOrmDiffModelProvider(snapshot);
            LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();
            PhysicalNamingStrategy namingStrategy = dbObjectFactory.getNamingStrategy();

            // Shared by all three passes, so the first pass to reach a name wins. For example, a
            // join table whose name matches an entity table is added once, by the entity pass.
            Set<String> processedTableNames = new HashSet<>();
            for (OrmEntity ormEntity : ormEntities) {
                String tableName = ormDiffModelProvider.getTableName(ormEntity);
                // An entity without a resolvable table name is skipped here, whereas
                // snapshotObject throws for it.
                if (tableName != null && isTableToProcess(namingStrategy, processedTableNames, tableName)) {
                    addTableToSchema(snapshot, schema, database, dbObjectFactory, tableName);
                }
            }

            LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
            Map<String, JoinTableAttribute> joinTables = liquibaseGenerator.getJoinTables(ormEntities);
            for (String joinTableName : joinTables.keySet()) {
                if (isTableToProcess(namingStrategy, processedTableNames, joinTableName)) {
                    addTableToSchema(snapshot, schema, database, dbObjectFactory, joinTableName);
                }
            }

            List<CollectionTableAttribute> collectionTables = liquibaseGenerator.getCollectionTables(ormEntities);
            for (CollectionTableAttribute collectionTableAttribute : collectionTables) {
                String tableName = collectionTableAttribute.getTableName();
                if (isTableToProcess(namingStrategy, processedTableNames, tableName)) {
                    addTableToSchema(snapshot, schema, database, dbObjectFactory, tableName);
                }
            }
        }
    }

    /**
     * Names are compared through the naming strategy's logical-to-physical comparison, not by
     * plain string equality. A new name is recorded before addTableToSchema checks whether it is
     * ignored, so an ignored name still blocks later matches.
     */
    private static boolean isTableToProcess(PhysicalNamingStrategy namingStrategy, Set<String> processedTableNames, String tableName) {
        if (ContainerUtil.exists(processedTableNames, processedTable -> namingStrategy.compareLogicalWithPhysicalTableNames(processedTable, tableName))) {
            return false;
        }

        processedTableNames.add(tableName);
        return true;
    }

    private void addTableToSchema(DatabaseSnapshot snapshot, Schema schema, IntellijDatabase database, LiquibaseModelObjectFactory dbObjectFactory, String tableName) throws DatabaseException, InvalidExampleException {
        // An empty name is skipped. The ignore check is made against the physical table name that
        // the project and module naming strategy produces.
        if (StringUtil.isEmpty(tableName) || database.getGenerationContext().isIgnoreTableName(
                (PhysicalNamingStrategy.getInstance(database.getProject(), database.getGenerationContext().getModule())).toTableName(tableName))) {
            return;
        }

        Table table = dbObjectFactory.createTable(tableName);
        table.setSchema(schema);
        LOG.debug("Found table " + table.getName());

        // The new table has no snapshot id, so snapshotObject rebuilds it when it maps to an
        // entity.
        schema.addDatabaseObject(snapshotObject(table, snapshot));
    }

}
