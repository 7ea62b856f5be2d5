/*
 * Compares columns like the core ColumnComparator, but judges the type difference through the ORM
 * generation context instead of a plain value comparison. A higher priority makes it run ahead of
 * the default comparator for columns. Two bookkeeping attributes are excluded from the comparison.
 * When either column carries a generationContext UUID that resolves in
 * LiquibaseGenerationContextRegistry, the type difference is replaced by one computed from the
 * context's JavaType for the reference type.
 */
package liquibase.ext.intellij.diff.comparator;

import com.intellij.liquibase.orm.JavaType;
import com.intellij.liquibase.orm.LiquibaseGenerationContext;
import com.intellij.liquibase.orm.LiquibaseGenerationContextRegistry;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.ColumnComparator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;

import one.util.streamex.StreamEx;

public class HColumnComparator extends ColumnComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Column.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database) + 5; //Slightly higher priority than default ColumnComparator
        }

        return PRIORITY_NONE;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // These attributes are excluded before delegating, so the inherited attribute-by-attribute
        // comparison never reports them; note that the caller's exclude set itself is modified.
        exclude.add("generationContext");
        exclude.add("fillValue");

        ObjectDifferences differences =  super.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, chain, exclude);

        // The reference column's context id is tried first; the comparison column's id is used
        // only when the reference column carries none.
        Optional<LiquibaseGenerationContext> maybeGenerationContext =
                StreamEx.of(databaseObject1, databaseObject2)
                        .map(column -> column.getAttribute("generationContext", UUID.class)).nonNull()
                        .map(LiquibaseGenerationContextRegistry.INSTANCE::get).findFirst();

        // Without a context, the inherited differences, including any type difference, are
        // returned as computed.
        if (maybeGenerationContext.isEmpty()) {
            return differences;
        }

        LiquibaseGenerationContext generationContext = maybeGenerationContext.get();

        // The default type difference is dropped so that it can be recomputed with the
        // context-aware rule below.
        differences.removeDifference("type");

        // Types match when both are null, and differ when only one is null or either is not a
        // DataType. Otherwise the reference type name is resolved to a JavaType in the context,
        // and they match only when isTypeChanged reports no change for the compared DataType.
        differences.compare("type", databaseObject1, databaseObject2, (referenceValue, compareToValue) -> {
            if (referenceValue == null && compareToValue == null) {
                return true;
            }

            if (referenceValue == null || compareToValue == null) {
                return false;
            }

            if ((referenceValue instanceof DataType) && (compareToValue instanceof DataType)) {
                JavaType type = generationContext.getType(((DataType) referenceValue).getTypeName());
                return !type.isTypeChanged((DataType) compareToValue, generationContext);
            }

            return false;
        });

        return differences;
    }
}
