/*
 * Each subclass names the object type it produces and, optionally, container types it adds
 * children to. For its own type, snapshot calls snapshotObject directly and skips the rest of the
 * chain. For a container type, snapshot lets the chain find the container first and then calls
 * addTo. replaces() removes Liquibase's JDBC generator for the own type. findOrmEntity and
 * getOrmDiffModelProvider give subclasses the ORM side of an IntellijDatabase.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.logging.Logger;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;

/**
 * Base of the generators that snapshot a model instead of a live connection: the ORM model for an
 * IntellijDatabase, the IDE's introspected data source for a DasDatabase. Each one replaces
 * Liquibase's JDBC generator of the same object type, so no JDBC metadata is read.
 */
public abstract class IntellijSnapshotGenerator implements SnapshotGenerator {
    /**
     * One logger shared by all subclasses.
     */
    protected static final Logger LOG = Scope.getCurrentScope().getLog(IntellijSnapshotGenerator.class);

    /**
     * Maps each object type to the JDBC generator that replaces() removes. Types not listed here
     * replace nothing.
     */
    private static final Map<Class<? extends DatabaseObject>, Class<? extends SnapshotGenerator>> JDBC_GENERATORS = Map.of(
        Catalog.class, liquibase.snapshot.jvm.CatalogSnapshotGenerator.class,
        Schema.class, liquibase.snapshot.jvm.SchemaSnapshotGenerator.class,
        Table.class, liquibase.snapshot.jvm.TableSnapshotGenerator.class,
        Column.class, liquibase.snapshot.jvm.ColumnSnapshotGenerator.class,
        PrimaryKey.class, liquibase.snapshot.jvm.PrimaryKeySnapshotGenerator.class,
        ForeignKey.class, liquibase.snapshot.jvm.ForeignKeySnapshotGenerator.class,
        Index.class, liquibase.snapshot.jvm.IndexSnapshotGenerator.class,
        UniqueConstraint.class, liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator.class,
        Sequence.class, liquibase.snapshot.jvm.SequenceSnapshotGenerator.class,
        View.class, liquibase.snapshot.jvm.ViewSnapshotGenerator.class);

    /**
     * The object type this generator produces itself. It is checked for null before use.
     */
    protected final Class<? extends DatabaseObject> defaultFor;
    /**
     * Null means the generator adds to no container.
     */
    private final Class<? extends DatabaseObject>[] addsTo;

    protected IntellijSnapshotGenerator(Class<? extends DatabaseObject> defaultFor) {
        this(defaultFor, null);
    }

    protected IntellijSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        this.defaultFor = defaultFor;
        this.addsTo = addsTo;
    }

    /**
     * Only an IntellijDatabase is handled: 100 for the own type, 200 for a container type it adds
     * to, so the additions run after the container was found.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // For any other database the result is PRIORITY_NONE, so Liquibase's own generators handle
        // it. isAssignableFrom also counts subclasses of the configured types.
        if (database instanceof IntellijDatabase) {
            if (defaultFor != null && defaultFor.isAssignableFrom(objectType)) {
                return 100;
            }
            if (addsTo != null) {
                for (Class<? extends DatabaseObject> type : addsTo) {
                    if (type.isAssignableFrom(objectType)) {
                        return 200;
                    }
                }
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DatabaseObject> T snapshot(T example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain) throws DatabaseException, InvalidExampleException {
        // The own type is answered here without calling the chain, so no later generator sees it.
        if (defaultFor != null && defaultFor.isAssignableFrom(example.getClass())) {
            return (T) snapshotObject(example, snapshot);
        }
        // For a container type, the rest of the chain finds the object first.
        T found = chain.snapshot(example, snapshot);
        // Nothing is added to a container that was not found.
        if (found == null) {
            return null;
        }
        // Children are added only if the snapshot includes the own type. For example, a snapshot
        // that excludes Sequence leaves schemas without sequences.
        if (addsTo != null && defaultFor != null && snapshot.getSnapshotControl().shouldInclude(defaultFor)) {
            for (Class<? extends DatabaseObject> type : addsTo) {
                // addTo runs once for each listed container type the example matches.
                if (type.isAssignableFrom(example.getClass())) {
                    addTo(found, snapshot);
                }
            }
        }
        return found;
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        return addsTo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends SnapshotGenerator>[] replaces() {
        // For example, Sequence maps to the JDBC SequenceSnapshotGenerator, and that generator is
        // replaced.
        Class<? extends SnapshotGenerator> jdbcGenerator = JDBC_GENERATORS.get(defaultFor);
        return jdbcGenerator == null ? null : new Class[]{jdbcGenerator};
    }

    protected abstract DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException;

    protected abstract void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException;

    /**
     * The entity whose table is named like the object (a table or other relation), or null.
     */
    protected OrmEntity findOrmEntity(DatabaseObject object, DatabaseSnapshot snapshot) {
        // Returns null for a null object, a null name or a non-IntellijDatabase snapshot. The
        // lookup goes by name only.
        if (object == null || object.getName() == null || !(snapshot.getDatabase() instanceof IntellijDatabase database)) {
            return null;
        }
        return database.findOrmEntityByTableName(object.getName());
    }

    protected OrmDiffModelProvider getOrmDiffModelProvider(DatabaseSnapshot snapshot) {
        // The cast requires a snapshot of an IntellijDatabase.
        return OrmDiffModelProvider.Companion.getForFramework(((IntellijDatabase) snapshot.getDatabase()).getOrmFramework());
    }
}
