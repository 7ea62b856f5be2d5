/*
 * Adds unique constraints to each snapshotted table from the ORM model. addTo receives a Table and
 * asks the generator for unique index definitions by table name, the mapped entity (which may be
 * null) and the processing set. It then turns each definition into a non-clustered
 * UniqueConstraint whose columns come from the index attributes through the object factory.
 * snapshotObject returns the example unchanged, because all the work happens in addTo.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.model.Index;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

import org.jetbrains.annotations.Nullable;

public class UniqueConstraintSnapshotGenerator extends IntellijSnapshotGenerator {

    public UniqueConstraintSnapshotGenerator() {
        // Registered for UniqueConstraint with Table as the container type.
        super(UniqueConstraint.class, new Class[]{Table.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        return example;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (!snapshot.getSnapshotControl().shouldInclude(UniqueConstraint.class)) {
            return;
        }

        if (foundObject instanceof Table) {
            Table table = (Table) foundObject;
            // The entity is null for join and collection tables; the generator still gets the
            // table name to find their constraints.
            @Nullable OrmEntity entity = findOrmEntity(foundObject, snapshot);
            IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();

            LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
            List<Index> uniqueConstraints = liquibaseGenerator.getUniqueConstraints(table.getName(), entity, database.getOrmEntitiesToProcess());
            if (uniqueConstraints.isEmpty()) {
                return;
            }

            LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();

            for (Index constraint : uniqueConstraints) {
                UniqueConstraint uniqueConstraint = new UniqueConstraint();
                // The table name is passed to getNameNN along with the index.
                uniqueConstraint.setName(constraint.getNameNN(table.getName()));
                uniqueConstraint.setRelation(table);
                // The constraint is always marked non-clustered.
                uniqueConstraint.setClustered(false);
                // One index column per index attribute, in the order the attributes are listed.
                uniqueConstraint.setColumns(ContainerUtil.map(constraint.getAttributes(), dbObjectFactory::createIndexColumn));

                LOG.info("Found unique constraint " + uniqueConstraint);
                table.getUniqueConstraints().add(uniqueConstraint);
            }
        }

    }

}
