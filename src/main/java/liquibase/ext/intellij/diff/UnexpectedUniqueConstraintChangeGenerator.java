/*
 * Suppresses the drop change for a unique constraint that the diff reports as unexpected when the
 * IntelliJ ORM model still accounts for it. fixUnexpected finds the IntellijDatabase among the two
 * compared databases and resolves the constraint's table to an ORM entity. It then applies two
 * checks: whether the entity's generated indexes include one with the constraint's name, and
 * whether a one-column constraint maps to an attribute marked unique. If either check holds, no
 * change is produced; otherwise the inherited core logic decides.
 */
package liquibase.ext.intellij.diff;

import com.intellij.jpa.jpb.model.model.Entity;
import com.intellij.jpa.jpb.model.model.EntityAttribute;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.jpa.jpb.model.util.OrmUtil;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.ddl.model.JIndex;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.ext.intellij.LiquibaseUtils;
import liquibase.ext.intellij.database.IntellijDatabase;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.UniqueConstraint;

public class UnexpectedUniqueConstraintChangeGenerator extends liquibase.diff.output.changelog.core.UnexpectedUniqueConstraintChangeGenerator {

    /**
     * Only unique constraints get a priority here; every other object type gets PRIORITY_NONE,
     * which keeps this generator out of those chains.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if  (UniqueConstraint.class.isAssignableFrom(objectType)) {
            return PRIORITY_ADDITIONAL; //Run before the core generator
        }

        return PRIORITY_NONE;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // When no IntellijDatabase comes back for the two databases, the model check is skipped
        // and the core behaviour applies unchanged.
        IntellijDatabase intellijDatabase = LiquibaseUtils.getIntellijDatabase(referenceDatabase, comparisonDatabase);

        if (intellijDatabase != null) {
            if (isLegalUniqueConstraint(unexpectedObject, intellijDatabase)) {
                // A null result means no drop change is generated for a constraint the model still
                // defines.
                return null;
            }
        }

        return super.fixUnexpected(unexpectedObject, control, referenceDatabase, comparisonDatabase, chain);
    }

    /**
     * Returns false when the constraint has no relation or when no ORM entity is mapped to the
     * relation's table name, so such constraints fall through to the core generator.
     */
    private boolean isLegalUniqueConstraint(DatabaseObject unexpectedObject, IntellijDatabase intellijDatabase) {
        UniqueConstraint uc = (UniqueConstraint) unexpectedObject;
        Relation relation = uc.getRelation();

        if (relation == null) {
            return false;
        }

        OrmEntity ormEntity = intellijDatabase.findOrmEntityByTableName(relation.getName());
        if (ormEntity == null) {
            return false;
        }

        // The name match is tried first; the attribute check only runs when no generated index has
        // the constraint's name.
        return hasUniqueIdxWithTheSameName(intellijDatabase, ormEntity, uc)
                || isUniqueConstraintFromEntityAttr(ormEntity, uc);
    }

    /**
     * Checks whether the entity defines an index with the same name as the unique constraint (case-insensitive).
     */
    public boolean hasUniqueIdxWithTheSameName(IntellijDatabase intellijDatabase, OrmEntity ormEntity, UniqueConstraint uc) {
        String ucName = uc.getName();
        // A null or empty constraint name cannot match any index, so the index generator is not
        // called at all.
        if (StringUtil.isEmpty(ucName)) {
            return false;
        }

        LiquibaseGenerator liquibaseGenerator = intellijDatabase.getLiquibaseGenerator();
        // Indexes are computed from the entity by the LiquibaseGenerator on each call, not read
        // from the snapshot.
        List<JIndex> indexes = liquibaseGenerator.generateIndexes(ormEntity);

        // For example, a constraint named UK_EMAIL matches a generated index named uk_email.
        return ContainerUtil.or(indexes, jIndex -> ucName.equalsIgnoreCase(jIndex.getName()));
    }

    /**
     * Recognises a constraint declared by a unique attribute: for a one-column constraint on
     * column email, it succeeds only if the entity has an attribute mapped to email whose isUnique
     * is true.
     */
    private static boolean isUniqueConstraintFromEntityAttr(OrmEntity ormEntity, UniqueConstraint uc) {
        List<Column> columns = uc.getColumns();
        //handle only unique constraint with one column
        if (columns == null || columns.size() != 1) {
            return false;
        }

        // An ORM entity with no model entity leaves no attribute to check, so the constraint is
        // not recognised.
        Entity entity = OrmUtil.INSTANCE.getEntityByOrmEntity(ormEntity);
        if (entity == null) {
            return false;
        }

        EntityAttribute attribute = entity.getAttributeByColumnName(columns.get(0).getName(), true);
        return attribute != null && attribute.isUnique();
    }
}
