/*
 * Adds foreign keys to tables in a snapshot built from the ORM model. For each found Table, addTo
 * takes JForeignKey definitions from the table's ORM entity. If the table has no entity, it takes
 * them from a join-table or collection-table attribute that owns the table. Each definition
 * becomes a Liquibase ForeignKey with a schema-unique name, a primary-key table, its column lists
 * and a delete rule, registered on both the table and its schema. snapshotObject does no lookup
 * and returns the example unchanged.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.model.CollectionTableAttribute;
import com.intellij.jpa.jpb.model.model.JoinTableAttribute;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.ddl.model.JForeignKey;
import com.intellij.liquibase.orm.ddl.model.JTable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.ForeignKeyConstraintType;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

import org.apache.commons.lang3.RandomStringUtils;

public class ForeignKeySnapshotGenerator extends IntellijSnapshotGenerator {

    public ForeignKeySnapshotGenerator() {
        super(ForeignKey.class, new Class[]{Table.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        return example;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Nothing is added when the snapshot control excludes foreign keys or when the found
        // object is not a table.
        if (!snapshot.getSnapshotControl().shouldInclude(ForeignKey.class)) {
            return;
        }
        if (!(foundObject instanceof Table table)) {
            return;
        }

        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        OrmEntity entity = findOrmEntity(foundObject, snapshot);
        LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
        LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();

        List<JForeignKey> foreignKeys;
        // A table with no entity that also matches no join or collection table gets no foreign
        // keys.
        if (entity == null) {
            //May be we work with join or collection table.
            foreignKeys = generateForeignKeysByTableName(liquibaseGenerator, database, table.getName());

            if (foreignKeys.isEmpty()) {
                return;
            }
        } else {
            foreignKeys = liquibaseGenerator.generateForeignKeysConstraints(entity);
        }

        Project project = database.getProject();

        for (JForeignKey foreignKey : foreignKeys) {
            ForeignKey fk = new ForeignKey();
            // Names are made unique against foreign keys already in this schema, including those
            // added by earlier iterations of this loop, because each key is added to the schema at
            // the end of its iteration.
            fk.setName(makeUniqueFkName(project, table.getSchema(), foreignKey.getName()));

            JTable jPrimaryKeyTable = foreignKey.getPrimaryKeyTable();

            Table primaryKeyTable = null;
            // The referenced table is looked up by exact, case-sensitive name among the tables
            // already in this table's schema; if it is absent, a detached Table is created with
            // the catalog and schema given by the JForeignKey.
            for (Table otherTable : table.getSchema().getDatabaseObjects(Table.class)) {
                if (otherTable.getName().equals(jPrimaryKeyTable.getName())) {
                    primaryKeyTable = otherTable;
                    break;
                }
            }

            if (primaryKeyTable == null) {
                primaryKeyTable = dbObjectFactory.createTable(jPrimaryKeyTable.getName());
                primaryKeyTable.setSchema(jPrimaryKeyTable.getCatalog(), jPrimaryKeyTable.getSchema());
            }

            fk.setPrimaryKeyTable(primaryKeyTable);
            fk.setForeignKeyTable(table);
            // A null foreign-key column aborts the whole snapshot with an exception naming the key
            // and both tables; primary-key columns are not checked this way.
            foreignKey.getForeignKeyColumns().forEach(s -> {
                if (s == null) {
                    throw new IllegalArgumentException("Foreign key column is null, fkname = " + fk.getName() + "; pktable = " + jPrimaryKeyTable.getName()
                            + "; fktable = " + table.getName());
                }
                fk.addForeignKeyColumn(dbObjectFactory.createColumn(s));
            });

            foreignKey.getPrimaryKeyColumns().forEach(s -> fk.addPrimaryKeyColumn(dbObjectFactory.createColumn(s)));

            // importedKeyNoAction is left unset, so only another action, such as cascade, is
            // stored as the delete rule.
            if (foreignKey.getOnDeleteAction() != null
                    && foreignKey.getOnDeleteAction() != ForeignKeyConstraintType.importedKeyNoAction) {
                fk.setDeleteRule(foreignKey.getOnDeleteAction());
            }
            // The key is attached both as an outgoing key of the table and as a schema object; the
            // schema registration is what makeUniqueFkName checks against.
            table.getOutgoingForeignKeys().add(fk);
            table.getSchema().addDatabaseObject(fk);
        }
    }

    /**
     * Ensure that FK name is not duplicated within the schema.
     */
    private static String makeUniqueFkName(Project project, Schema schema, String fkName) {
        List<ForeignKey> existingFks = schema.getDatabaseObjects(ForeignKey.class);
        // The clash check ignores case, so FK_A and fk_a count as the same name.
        boolean isNewFkName = existingFks.stream().noneMatch(foreignKey -> StringUtil.equalsIgnoreCase(foreignKey.getName(), fkName));

        if (isNewFkName) {
            return fkName;
        } else {
            Integer maxIdentifierLength = DatabaseMigrationConfig.getInstance(project).getState().getMaxIdentifierLength();
            // A clashing name is kept unchanged when the project sets no identifier length limit
            // (null or -1).
            if (maxIdentifierLength == null || maxIdentifierLength == -1) {
                return fkName;
            } else {
                // Otherwise the name is cut so that it plus a six-character random alphanumeric
                // suffix fits the limit: with a limit of 30, FK_ORDER_ITEM_ON_ORDER_PRODUCT (30
                // characters) keeps its first 24 characters and gains six random ones, for 30 in
                // total.
                int maxLength = maxIdentifierLength - 6; //6 for generated alphanumeric suffix
                String shortFkName = fkName.substring(0, Math.min(maxLength, fkName.length()));
                String randomStr = RandomStringUtils.randomAlphanumeric(6);

                return shortFkName + randomStr;
            }
        }
    }

    /**
     * Join tables are checked before collection tables, and the first match supplies the
     * constraints; an empty list means the table matches neither.
     */
    private static List<JForeignKey> generateForeignKeysByTableName(LiquibaseGenerator liquibaseGenerator,
                                                                    IntellijDatabase database,
                                                                    String tableName) {
        JoinTableAttribute joinTableAttribute = liquibaseGenerator.findJoinTableAttribute(tableName, database.getOrmEntitiesToProcess());
        if (joinTableAttribute != null) {
            return liquibaseGenerator.generateJoinTableConstraints(joinTableAttribute.getEntity(), joinTableAttribute.getAttribute());
        }

        CollectionTableAttribute collectionTableAttribute = liquibaseGenerator.findCollectionTableAttribute(tableName, database.getOrmEntitiesToProcess());
        if (collectionTableAttribute != null) {
            return liquibaseGenerator.generateCollectionTableConstraints(collectionTableAttribute.getEntity(), collectionTableAttribute.getAttribute());
        }

        return Collections.emptyList();
    }
}
