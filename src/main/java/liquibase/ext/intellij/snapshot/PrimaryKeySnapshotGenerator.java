/*
 * Builds Liquibase primary keys from the IDE's ORM model instead of reading them from a live
 * database. snapshotObject passes the example through, and addTo does the work for each
 * snapshotted Table. If the table belongs to an entity, the key is built from the entity's id
 * attributes and a unique backing index is attached. Otherwise the table name is looked up as a
 * join table, then as a collection table, and addPkToTable builds the key from filtered
 * attributes. generateConstraintName names every key from the project's configured pattern and
 * returns null when no pattern is set.
 */
package liquibase.ext.intellij.snapshot;

import com.intellij.jpa.jpb.model.model.CollectionTableAttribute;
import com.intellij.jpa.jpb.model.model.Datatype;
import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.model.JoinTableAttribute;
import com.intellij.jpa.jpb.model.model.SoftDeleteModel;
import com.intellij.jpa.jpb.model.model.audit.AuditEntity;
import com.intellij.jpa.jpb.model.model.audit.RevTypeAttribute;
import com.intellij.jpa.jpb.model.model.audit.SetOrdinalAttribute;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute;
import com.intellij.jpa.jpb.model.reference.PossiblyPkTableEntityAttribute;
import com.intellij.jpa.jpb.model.util.OrmUtil;
import com.intellij.jpa.jpb.model.util.annotation.JoinTable;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig;
import com.intellij.liquibase.orm.config.DatabaseMigrationState;
import com.intellij.liquibase.orm.config.PkConstraintName;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class PrimaryKeySnapshotGenerator extends IntellijSnapshotGenerator {

    /**
     * Put in front of a key's name to name its backing index; only the entity branch of addTo
     * creates that index.
     */
    public static final String IDX_PREFIX = "IX_";

    public PrimaryKeySnapshotGenerator() {
        // Registered for PrimaryKey with Table as the container type, so addTo receives each Table
        // found during the snapshot.
        super(PrimaryKey.class, new Class[]{Table.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // The key is fully built in addTo, so there is nothing more to resolve here.
        return example;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Respects the snapshot control, so a comparison that excludes primary keys gets none
        // added.
        if (!snapshot.getSnapshotControl().shouldInclude(PrimaryKey.class)) {
            return;
        }
        if (foundObject instanceof Table table) {
            OrmEntity entity = findOrmEntity(table, snapshot);
            // The cast assumes the snapshot runs against an IntellijDatabase; any other database
            // type fails here with a ClassCastException.
            IntellijDatabase database = (IntellijDatabase) snapshot.getDatabase();
            LiquibaseGenerator liquibaseGenerator = database.getLiquibaseGenerator();
            LiquibaseModelObjectFactory dbObjectFactory = database.getDbObjectFactory();

            // No entity maps to this table, so it can only be a join table or a collection table,
            // tried in that order.
            if (entity == null) {
                JoinTableAttribute joinTableAttribute = liquibaseGenerator.findJoinTableAttribute(foundObject.getName(), database.getOrmEntitiesToProcess());
                if (joinTableAttribute != null) {
                    Collection<EntityAttribute> joinTableAttributes = liquibaseGenerator.getJoinTableAttributes(joinTableAttribute);
                    SoftDeleteModel softDeleteModel = joinTableAttribute.getAttribute().getSoftDelete();
                    // Chooses the key columns of a join table. The soft-delete column is always
                    // dropped. For an audited owner, every attribute except the revision-type one
                    // is kept. Otherwise, attributes that are not PossiblyPkTableEntityAttribute
                    // are kept, and those that are must be flagged as key attributes.
                    List<EntityAttribute> keys = StreamEx.of(joinTableAttributes).filter(it -> {
                        if (softDeleteModel != null && softDeleteModel.getColumnName().equals(it.getColumn())) return false;

                        if (joinTableAttribute.getEntity() instanceof AuditEntity) {
                            return !(it instanceof RevTypeAttribute);
                        }
                        return !(it instanceof PossiblyPkTableEntityAttribute) || ((PossiblyPkTableEntityAttribute) it).isPkAttribute();
                    }).toList();
                    String tableName = joinTableAttribute.getAttribute().getJoinTable().getName();
                    // The NULL_ANNOTATION sentinel means no explicit join table annotation exists,
                    // so the snapshotted table's own name is used to build the constraint name.
                    if (joinTableAttribute.getAttribute().getJoinTable() == JoinTable.NULL_ANNOTATION) {
                        tableName = table.getName();
                    }
                    addPkToTable(liquibaseGenerator, dbObjectFactory, table, tableName, keys);
                } else {
                    CollectionTableAttribute collectionTableAttribute = liquibaseGenerator.findCollectionTableAttribute(foundObject.getName(), database.getOrmEntitiesToProcess());
                    if (collectionTableAttribute != null) {
                        Collection<EntityAttribute> collectionTableAttributes = liquibaseGenerator.getCollectionTableAttributes(collectionTableAttribute);
                        // Chooses the key columns of a collection table. A non-audited owner keeps
                        // only attributes flagged as key attributes. An audited owner with an
                        // embeddable element type keeps possible-key, revision-type and
                        // set-ordinal attributes. Any other audited owner keeps everything except
                        // the revision-type attribute.
                        List<EntityAttribute> idAttributes = StreamEx.of(collectionTableAttributes).filter(idAttr -> {
                            if (collectionTableAttribute.getEntity() instanceof AuditEntity) {
                                Datatype datatype = collectionTableAttribute.getAttribute().getType();
                                if (datatype instanceof Entity) {
                                    Entity entityType = (Entity) datatype;
                                    if (entityType.isEmbeddable()) {
                                        return idAttr instanceof PossiblyPkTableEntityAttribute || idAttr instanceof RevTypeAttribute || idAttr instanceof SetOrdinalAttribute;
                                    }
                                }
                                return !(idAttr instanceof RevTypeAttribute);
                            } else {
                                return idAttr instanceof PossiblyPkTableEntityAttribute && ((PossiblyPkTableEntityAttribute) idAttr).isPkAttribute();
                            }
                        }).toList();
                        addPkToTable(liquibaseGenerator, dbObjectFactory, table, collectionTableAttribute.getTableName(), idAttributes);
                    }
                }
            } else {
                List<OrmEntityAttribute> idAttributes = liquibaseGenerator.getIdAttributes(entity);
                // An entity with no id attributes gets no key and no backing index.
                if (idAttributes.isEmpty()) {
                    return;
                }

                PrimaryKey pk = new PrimaryKey();

                // The provider matching the entity's ORM framework supplies both the table name
                // and the column names.
                OrmDiffModelProvider ormDiffModelProvider = OrmDiffModelProvider.Companion.getForFramework(entity.getOrmFramework());
                Entity jpaEntity = OrmUtil.INSTANCE.getEntityByOrmEntity(entity);
                // The table name from the JPA entity model is preferred; the provider's table name
                // is used only when no JPA entity is found.
                if (jpaEntity != null) {
                    pk.setName(generateConstraintName(liquibaseGenerator, jpaEntity.getTable()));
                } else {
                    pk.setName(generateConstraintName(liquibaseGenerator, ormDiffModelProvider.getTableName(entity)));
                }
                pk.setTable(table);

                for (OrmEntityAttribute attr : idAttributes) {
                    // One id attribute can yield several column names. Every name is added in
                    // order, so the key's column order follows the attribute order and then the
                    // provider's order.
                    for (String name : ormDiffModelProvider.getColumnNames(liquibaseGenerator.getProject(), entity, attr)) {
                        // A null column name fails the whole snapshot with the table and attribute
                        // named, rather than producing a key with a missing column.
                        if (name == null) {
                            throw new IllegalArgumentException("Column name is null, table = " + table.getName() + "; attribute = " + attr.getName());
                        }
                        pk.getColumns().add((dbObjectFactory.createColumn(name)).setRelation(table));
                    }
                }

                LOG.info("Found primary key " + pk.getName());
                table.setPrimaryKey(pk);

                // Unique backing index over the primary key columns
                Index index = new Index();
                // The index name is the key name with IDX_PREFIX in front, e.g. key "PK_ORDERS"
                // gives index "IX_PK_ORDERS"; an unnamed key leaves its index unnamed.
                index.setName(pk.getName() != null ? IDX_PREFIX + pk.getName() : null);
                index.setRelation(table);
                index.setColumns(pk.getColumns());
                index.setUnique(true);
                pk.setBackingIndex(index);

                // The index is also registered on the table, so it shows up in the snapshot beside
                // the key.
                table.getIndexes().add(index);
            }
        }
    }

    /**
     * Builds and attaches a key whose name comes from tableName, which may differ from the
     * snapshotted table's name. Each attribute contributes its column name, or its attribute name
     * when no column is set. An empty attribute list leaves the table without a key.
     */
    private static void addPkToTable(LiquibaseGenerator liquibaseGenerator, LiquibaseModelObjectFactory dbObjectFactory, Table table, String tableName, Collection<EntityAttribute> idAttributes) {
        if (idAttributes.isEmpty()) {
            return;
        }

        PrimaryKey pk = new PrimaryKey();
        pk.setName(generateConstraintName(liquibaseGenerator, tableName));
        pk.setTable(table);
        idAttributes.forEach(entityAttribute -> {
            String columnName = entityAttribute.getColumn() != null ? entityAttribute.getColumn() : entityAttribute.getName();
            pk.getColumns().add((dbObjectFactory.createColumn(columnName)).setRelation(table));
        });

        LOG.debug("Found primary key " + pk.getName());
        table.setPrimaryKey(pk);
    }

    /**
     * Reads the project's migration settings on every call. With no PkConstraintName configured it
     * returns null, and the key is then unnamed. The generator builds the name from the prefix and
     * table name, and a non-empty postfix is appended after an underscore. For example, if the
     * generator returns PK_ORDERS and the postfix is KEY, the name becomes PK_ORDERS_KEY.
     */
    @Nullable
    private static String generateConstraintName(LiquibaseGenerator liquibaseGenerator, String tableName) {
        Project project = liquibaseGenerator.getProject();

        DatabaseMigrationState state = DatabaseMigrationConfig.getInstance(project).getState();
        PkConstraintName pkConstraintName = state.getPkConstraintName();

        if (pkConstraintName == null) {
            return null;
        }

        String pkName = liquibaseGenerator.generateConstraintName(pkConstraintName.getPrefix(), tableName, null, Collections.emptyList());
        String postfix = pkConstraintName.getPostfix();
        if (StringUtil.isNotEmpty(postfix)) {
            pkName = pkName + "_" + postfix;
        }

        return pkName;
    }

}
