/*
 * Supplies indexes for a snapshot built from the ORM model. For each found Table of a JPA model,
 * addTo turns the JIndex definitions generated for the table's entity, or for the join or
 * collection table it backs, into Index objects on the table. Each regular index column must
 * already exist on the table. snapshotObject resolves a single example index by generating the
 * entity's indexes and returning the one whose name and column list both match. In both paths,
 * soft-delete indexes get an extra column appended and recorded in a softDeleteColumn attribute.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.model.CollectionTableAttribute;
import com.intellij.jpa.jpb.model.model.JoinTableAttribute;
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.ddl.model.JIndex;
import com.intellij.liquibase.orm.ddl.model.JSoftDeleteIndex;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public class IndexSnapshotGenerator extends IntellijSnapshotGenerator {

    public IndexSnapshotGenerator() {
        // Registered to add indexes for tables, foreign keys and unique constraints, although
        // addTo acts only on tables.
        super(Index.class, new Class[]{Table.class, ForeignKey.class, UniqueConstraint.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // An example that already has a snapshot id is returned as is.
        if (example.getSnapshotId() != null) {
            return example;
        }

        Index exampleIndex = (Index) example;
        Relation table = exampleIndex.getRelation();

        // Without an ORM entity for the index's relation, the example is returned unresolved.
        OrmEntity entity = findOrmEntity(table, snapshot);
        if (entity == null) {
            return example;
        }

        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
        LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();

        List<JIndex> indexes = liquibaseGenerator.generateIndexes(entity);
        for (JIndex prjIndex : indexes) {
            // Names are compared first, ignoring case; a name match is still rejected below if its
            // columns differ.
            if (!StringUtil.equalsIgnoreCase(exampleIndex.getName(), prjIndex.getName())) {
                continue;
            }

            Index index = new Index();
            index.setRelation(table);
            index.setName(prjIndex.getName());
            index.setUnique(prjIndex.isUnique());
            prjIndex.getColumns().forEach(s -> index.getColumns().add(dbObjectFactory.createIndexColumn(s).setRelation(table)));

            // The soft-delete column is appended after the regular columns, so it is last in the
            // list and takes part in the column comparison below.
            if (prjIndex instanceof JSoftDeleteIndex) {
                String softDeleteColumnName = ((JSoftDeleteIndex) prjIndex).getSoftDeleteColumn();
                Column softDeleteColumn = dbObjectFactory.createIndexColumn(softDeleteColumnName).setRelation(table);
                index.addColumn(softDeleteColumn);

                index.setAttribute("softDeleteColumn", softDeleteColumn.getName());
            }

            // The column names are compared as one joined string, so order matters: an example on
            // (a, b) does not match a generated index on (b, a).
            if (!index.getColumnNames().equalsIgnoreCase(exampleIndex.getColumnNames())) {
                continue;
            }

            LOG.info("Found index " + index.getName());
            // A matched index is added to the relation's index list and also returned.
            table.getIndexes().add(index);

            return index;
        }

        // When no generated index matches on both name and columns, the example is returned
        // unchanged.
        return example;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Nothing is added when the snapshot control excludes indexes.
        if (!snapshot.getSnapshotControl().shouldInclude(Index.class)) {
            return;
        }

        IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
        if (database.getOrmFramework() != JpaOrmFramework.INSTANCE) {
            //do nothing for non-Jpa ORM frameworks.
            return;
        }

        LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
        LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();

        if (!(foundObject instanceof Table table)) {
            return;
        }

        List<JIndex> jIndexes = null;
        OrmEntity entity = findOrmEntity(table, snapshot);

        // Entity tables use their entity's indexes. Otherwise collection tables are checked before
        // join tables, which is the reverse of the foreign-key lookup order, and a table matching
        // neither gets no indexes.
        if (entity != null) {
            jIndexes = liquibaseGenerator.generateIndexes(entity);
        } else {
            //May be we work with join or collection table.
            CollectionTableAttribute collectionTableAttribute = liquibaseGenerator.findCollectionTableAttribute(table.getName(), database.getOrmEntitiesToProcess());
            if (collectionTableAttribute != null) {
                jIndexes = liquibaseGenerator.generateCollectionTableIndexes(table.getName(), collectionTableAttribute.getEntity(), collectionTableAttribute.getAttribute());
            } else {
                JoinTableAttribute joinTableAttr = liquibaseGenerator.findJoinTableAttribute(table.getName(), database.getOrmEntitiesToProcess());
                if (joinTableAttr != null) {
                    jIndexes = liquibaseGenerator.generateJoinTableIndexes(table.getName(), joinTableAttr.getEntity(), joinTableAttr.getAttribute());
                }
            }
        }

        if (jIndexes == null) {
            return;
        }

        for (JIndex prjIndex : jIndexes) {
            Index index = new Index();
            index.setRelation(table);
            index.setName(prjIndex.getName());
            index.setUnique(prjIndex.isUnique());

            for (String column : prjIndex.getColumns()) {
                Column indexColumn = dbObjectFactory.createIndexColumn(column).setRelation(table);

                // Every regular index column must already be on the table (compared ignoring
                // case), so table columns have to be added before this runs; a missing column
                // throws IllegalStateException and stops the snapshot.
                if (!ContainerUtil.exists(
                        table.getColumns(),
                        tableColumn -> tableColumn.getName().equalsIgnoreCase(indexColumn.getName()))) {
                    throw new IllegalStateException("Column for index is not found. Table - " + table.getName() + "; Column - " + indexColumn.getName());
                }

                index.getColumns().add(indexColumn);
            }

            // The soft-delete column is appended without the existence check applied to the
            // regular columns.
            if (prjIndex instanceof JSoftDeleteIndex) {
                String softDeleteColumnName = ((JSoftDeleteIndex) prjIndex).getSoftDeleteColumn();
                Column softDeleteColumn = dbObjectFactory.createIndexColumn(softDeleteColumnName).setRelation(table);
                index.addColumn(softDeleteColumn);

                index.setAttribute("softDeleteColumn", softDeleteColumn.getName());
            }

            LOG.info("Found index " + index.getName());
            // Each generated index is added without checking for an existing index of the same
            // name on the table.
            table.getIndexes().add(index);
        }
    }
}
