/*
 * Decorates Liquibase change sets in place, using per-tag changeset templates from the project's
 * migration configuration. For each change set, the class name of its first change gives a tag
 * name, and applyTemplate looks up the template with that name. Depending on the template, it may
 * append an empty rollback change, clear failOnError, force runOnChange and attach a precondition
 * container. The preconditions come from a family of overloaded createPreconditions methods, one
 * per change type. Each builds existence checks for the objects the change needs, plus checks
 * wrapped in a NotPrecondition for the objects it will create. Nothing is returned; the ChangeSet
 * objects passed to apply are modified.
 */
package liquibase.ext.intellij

import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import liquibase.change.Change
import liquibase.change.core.AddAutoIncrementChange
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddDefaultValueChange
import liquibase.change.core.AddForeignKeyConstraintChange
import liquibase.change.core.AddLookupTableChange
import liquibase.change.core.AddNotNullConstraintChange
import liquibase.change.core.AddPrimaryKeyChange
import liquibase.change.core.AddUniqueConstraintChange
import liquibase.change.core.AlterSequenceChange
import liquibase.change.core.CreateIndexChange
import liquibase.change.core.CreateSequenceChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.CreateViewChange
import liquibase.change.core.DeleteDataChange
import liquibase.change.core.DropColumnChange
import liquibase.change.core.DropDefaultValueChange
import liquibase.change.core.DropForeignKeyConstraintChange
import liquibase.change.core.DropIndexChange
import liquibase.change.core.DropNotNullConstraintChange
import liquibase.change.core.DropPrimaryKeyChange
import liquibase.change.core.DropSequenceChange
import liquibase.change.core.DropTableChange
import liquibase.change.core.DropUniqueConstraintChange
import liquibase.change.core.EmptyChange
import liquibase.change.core.InsertDataChange
import liquibase.change.core.LoadDataChange
import liquibase.change.core.MergeColumnChange
import liquibase.change.core.ModifyDataTypeChange
import liquibase.change.core.RenameColumnChange
import liquibase.change.core.RenameSequenceChange
import liquibase.change.core.RenameTableChange
import liquibase.change.core.RenameViewChange
import liquibase.change.core.SetColumnRemarksChange
import liquibase.change.core.SetTableRemarksChange
import liquibase.change.core.UpdateDataChange
import liquibase.changelog.ChangeSet
import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.precondition.Precondition
import liquibase.precondition.core.ColumnExistsPrecondition
import liquibase.precondition.core.ForeignKeyExistsPrecondition
import liquibase.precondition.core.IndexExistsPrecondition
import liquibase.precondition.core.NotPrecondition
import liquibase.precondition.core.PreconditionContainer
import liquibase.precondition.core.PrimaryKeyExistsPrecondition
import liquibase.precondition.core.SequenceExistsPrecondition
import liquibase.precondition.core.TableExistsPrecondition
import liquibase.precondition.core.UniqueConstraintExistsPrecondition
import liquibase.precondition.core.ViewExistsPrecondition

/**
 * The database argument is used only to reach its project's configuration; it is not kept as a
 * property.
 */
class ChangesetTemplatesApplicator(
    intellijDatabase: IntellijDatabase,
) {
    /**
     * Read once when the applicator is built; every apply call takes its rollback flag and
     * template list from this same state object.
     */
    private val state = DatabaseMigrationConfig.getInstance(intellijDatabase.getProject()).state

    /**
     * Walks the change sets in order and mutates each one. A change set with no changes is skipped
     * entirely, including the rollback step. The tag comes from the first change only, but the
     * preconditions cover every change. For example, a set holding a CreateTableChange and then an
     * AddColumnChange uses the "createTable" template while collecting checks from both changes.
     */
    fun apply(changeSets: List<ChangeSet>) {
        changeSets.forEach { changeSet ->
            val changes = changeSet.changes
            if (changes.isNotEmpty()) {
                // Example: AddForeignKeyConstraintChange becomes "AddForeignKeyConstraint" and
                // then "addForeignKeyConstraint". A class name without the "Change" suffix is kept
                // whole and only its first letter is lowercased.
                val tagName = changes[0]::class.simpleName!!
                    .removeSuffix("Change")
                    .replaceFirstChar { it.lowercase() }
                // The producer is a lambda, so the precondition objects are only built if
                // applyTemplate reaches the point where it needs them.
                applyTemplate(changeSet, tagName) {
                    // flatMap concatenates the checks of all changes in change order; a change
                    // type with no overload contributes nothing.
                    changes.flatMap { createPreconditions(it) }
                }
            }
        }
    }

    /**
     * Each branch hands the change to the overload for its smart-cast type, so overload resolution
     * picks the specific method rather than this one. A newly supported change type needs both a
     * branch here and its own overload. Any type not listed falls to the else branch and adds no
     * checks.
     */
    private fun createPreconditions(change: Change): List<Precondition> {
        return when (change) {
            is AddAutoIncrementChange -> createPreconditions(change)
            is AddColumnChange -> createPreconditions(change)
            is AddLookupTableChange -> createPreconditions(change)
            is AddDefaultValueChange -> createPreconditions(change)
            is AddNotNullConstraintChange -> createPreconditions(change)
            is AddForeignKeyConstraintChange -> createPreconditions(change)
            is AddPrimaryKeyChange -> createPreconditions(change)
            is AddUniqueConstraintChange -> createPreconditions(change)

            is CreateIndexChange -> createPreconditions(change)
            is CreateSequenceChange -> createPreconditions(change)
            is CreateTableChange -> createPreconditions(change)
            is CreateViewChange -> createPreconditions(change)

            is DropColumnChange -> createPreconditions(change)
            is DropSequenceChange -> createPreconditions(change)
            is DropForeignKeyConstraintChange -> createPreconditions(change)
            is DropIndexChange -> createPreconditions(change)
            is DropDefaultValueChange -> createPreconditions(change)
            is DropPrimaryKeyChange -> createPreconditions(change)
            is DropTableChange -> createPreconditions(change)
            is DropUniqueConstraintChange -> createPreconditions(change)
            is DropNotNullConstraintChange -> createPreconditions(change)

            is RenameColumnChange -> createPreconditions(change)
            is RenameSequenceChange -> createPreconditions(change)
            is RenameTableChange -> createPreconditions(change)
            is RenameViewChange -> createPreconditions(change)

            is DeleteDataChange -> createPreconditions(change)
            is AlterSequenceChange -> createPreconditions(change)
            is InsertDataChange -> createPreconditions(change)
            is UpdateDataChange -> createPreconditions(change)
            is LoadDataChange -> createPreconditions(change)
            is MergeColumnChange -> createPreconditions(change)
            is ModifyDataTypeChange -> createPreconditions(change)

            is SetTableRemarksChange -> createPreconditions(change)
            is SetColumnRemarksChange -> createPreconditions(change)

            else -> emptyList()
        }
    }

    /**
     * The rollback step runs before the template lookup, so it applies even when no template
     * matches the tag. When the producer is left at its default of null, no preconditions are ever
     * built.
     */
    private fun applyTemplate(
        changeSet: ChangeSet,
        tagName: String,
        preconditionsProducer: (() -> List<Precondition>)? = null,
    ) {
        // The EmptyChange is appended to whatever rollback changes the set already holds. A second
        // call on the same change set appends another one.
        if (state.isCreateRollback && !LiquibaseConstant.isAutoRollbackSupported(tagName)) {
            changeSet.rollback.changes.add(EmptyChange())
        }
        // Picks the first template whose name equals the tag exactly (case-sensitive). With no
        // match, the failOnError, runOnChange and precondition steps are all skipped.
        val template = state.getLiquibaseChangesetTemplates().firstOrNull { it.name == tagName } ?: return
        // failOnError on the template is nullable. Only an explicit false changes the change set;
        // null and true leave its existing value.
        if (template.failOnError == false) {
            changeSet.failOnError = false
        }
        if (template.runOnChange == true) {
            // runOnChange is written through reflection on ChangeSet's own declared field.
            // getDeclaredField does not search superclasses. Unlike the onSqlOutput lookup below,
            // a NoSuchFieldException here is not caught and leaves apply.
            val field = ChangeSet::class.java.getDeclaredField("runOnChange")
            field.isAccessible = true
            field.set(changeSet, true)
        }
        // Preconditions the change set already has are never replaced. The producer is invoked
        // only on this path, and it runs even if the container step below then returns null.
        if (changeSet.preconditions == null && preconditionsProducer != null) {
            // This may assign null when the template has no preconditionOnFail, so the change set
            // then keeps no preconditions.
            changeSet.preconditions = createPreconditions(template, preconditionsProducer())
        }
    }

    /**
     * Wraps the given checks in one container whose failure handling comes from the template. It
     * returns null when the template defines no onFail option.
     */
    private fun createPreconditions(
        template: ChangesetTemplateConfig,
        preconditionsList: List<Precondition>,
    ): PreconditionContainer? {
        // Without an onFail option no container is made, even if the list of checks is non-empty.
        val preconditionOnFail = template.preconditionOnFail ?: return null
        val preconditions = PreconditionContainer()
        // HALT is stored as null, leaving the container without an explicit onFail. Any other
        // option, such as MARK_RAN, is copied as is.
        preconditions.onFail = if (preconditionOnFail == PreconditionContainer.FailOption.HALT) null else preconditionOnFail
        // onError is cleared whatever the template says.
        preconditions.onError = null
        try {
            // onSqlOutput is reached by reflection and set to null. If PreconditionContainer has
            // no such declared field, the catch below simply skips the reset.
            val field = PreconditionContainer::class.java.getDeclaredField("onSqlOutput")
            field.isAccessible = true
            field.set(preconditions, null)
        } catch (ex: NoSuchFieldException) {
            // The field is optional; nothing to reset when it is absent
        }
        // Checks are nested in list order. An empty list still yields a container, just one with
        // no nested checks.
        preconditionsList.forEach {
            preconditions.addNestedPrecondition(it)
        }
        return preconditions
    }

    /**
     * Adding auto-increment needs only the target column to exist.
     */
    private fun createPreconditions(change: AddAutoIncrementChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * The table must exist, and none of the added columns may exist yet. Columns whose name is
     * null are skipped. Example: columns id and name on table t give [tableExists(t),
     * not(columnExists(t, id)), not(columnExists(t, name))].
     */
    private fun createPreconditions(change: AddColumnChange): List<Precondition> {
        val result = mutableListOf<Precondition>(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )
        result += change.columns
            .mapNotNull { it.name }
            .map {
                not(
                    createColumnExistsPrecondition(
                        change.catalogName,
                        change.schemaName,
                        change.tableName,
                        it,
                    ),
                )
            }
        return result
    }

    /**
     * The existing table's column is the lookup source, so it must exist.
     */
    private fun createPreconditions(change: AddLookupTableChange) =
        listOf(
            createColumnExistsPrecondition(
                change.existingTableCatalogName,
                change.existingTableSchemaName,
                change.existingTableName,
                change.existingColumnName,
            ),
            // The new table and its column are created by the change, so they must not exist yet.
            not(
                createColumnExistsPrecondition(
                    change.newTableCatalogName,
                    change.newTableSchemaName,
                    change.newTableName,
                    change.newColumnName,
                ),
            ),
        )

    /**
     * The column receiving the default must exist.
     */
    private fun createPreconditions(change: AddDefaultValueChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * The column receiving the constraint must exist.
     */
    private fun createPreconditions(change: AddNotNullConstraintChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * Order of checks: each base column, then each referenced column, then the absence of the
     * constraint itself.
     */
    private fun createPreconditions(change: AddForeignKeyConstraintChange): List<Precondition> {
        // result is a read-only list reassigned by +=, so each addition builds a new list.
        var result = listOf<Precondition>()
        // The catalog is passed as null for both tables. baseColumnNames is a comma-separated
        // string that the helper splits into one check per column.
        result += createColumnExistsPreconditions(
            catalogName = null,
            schemaName = change.baseTableSchemaName,
            tableName = change.baseTableName,
            columnNames = change.baseColumnNames,
        )
        result += createColumnExistsPreconditions(
            catalogName = null,
            schemaName = change.referencedTableSchemaName,
            tableName = change.referencedTableName,
            columnNames = change.referencedColumnNames,
        )
        // The foreign key check is given schema, base table and constraint name only; no catalog
        // is set on it.
        result += not(
            ForeignKeyExistsPrecondition().apply {
                this.schemaName = change.baseTableSchemaName
                this.foreignKeyTableName = change.baseTableName
                this.foreignKeyName = change.constraintName
            },
        )
        return result
    }

    /**
     * Every listed key column must exist, and the table must not already have the named primary
     * key.
     */
    private fun createPreconditions(change: AddPrimaryKeyChange): List<Precondition> {
        var result = listOf<Precondition>()
        result += createColumnExistsPreconditions(
            catalogName = change.catalogName,
            schemaName = change.schemaName,
            tableName = change.tableName,
            columnNames = change.columnNames,
        )
        result += not(
            PrimaryKeyExistsPrecondition().apply {
                this.catalogName = change.catalogName
                this.schemaName = change.schemaName
                this.tableName = change.tableName
                this.primaryKeyName = change.constraintName
            },
        )
        return result
    }

    /**
     * Every listed column must exist, and the named unique constraint must not.
     */
    private fun createPreconditions(change: AddUniqueConstraintChange): List<Precondition> {
        var result = listOf<Precondition>()
        result += createColumnExistsPreconditions(
            catalogName = change.catalogName,
            schemaName = change.schemaName,
            tableName = change.tableName,
            columnNames = change.columnNames,
        )
        result += not(
            UniqueConstraintExistsPrecondition().apply {
                this.catalogName = change.catalogName
                this.schemaName = change.schemaName
                this.tableName = change.tableName
                this.constraintName = change.constraintName
            },
        )
        return result
    }

    /**
     * The indexed columns must exist, and the index must not.
     */
    private fun createPreconditions(change: CreateIndexChange): List<Precondition> {
        var result = listOf<Precondition>()
        result += createColumnExistsPreconditions(
            catalogName = change.catalogName,
            schemaName = change.schemaName,
            tableName = change.tableName,
            columnNames = change.columns.joinToString { it.name },
        )
        result += not(
            createIndexExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.indexName,
            ),
        )
        return result
    }

    /**
     * A sequence can only be created if none with that name exists.
     */
    private fun createPreconditions(change: CreateSequenceChange) =
        listOf(
            not(
                createSequenceExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.sequenceName,
                ),
            ),
        )

    /**
     * A table can only be created if none with that name exists.
     */
    private fun createPreconditions(change: CreateTableChange) =
        listOf(
            not(
                createTableExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.tableName,
                ),
            ),
        )

    /**
     * A view can only be created if none with that name exists.
     */
    private fun createPreconditions(change: CreateViewChange) =
        listOf(
            not(
                createViewExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.viewName,
                ),
            ),
        )

    /**
     * Dropping a column needs the column to exist.
     */
    private fun createPreconditions(change: DropColumnChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * Dropping a sequence needs the sequence to exist.
     */
    private fun createPreconditions(change: DropSequenceChange) =
        listOf(
            createSequenceExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.sequenceName,
            ),
        )

    /**
     * Unlike the add-constraint overload, this check also carries the base table's catalog.
     */
    private fun createPreconditions(change: DropForeignKeyConstraintChange) =
        listOf(
            createForeignKeyExistsPrecondition(
                change.baseTableCatalogName,
                change.baseTableSchemaName,
                change.baseTableName,
                change.constraintName,
            ),
        )

    /**
     * Dropping an index needs the index to exist on the given table.
     */
    private fun createPreconditions(change: DropIndexChange) =
        listOf(
            createIndexExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.indexName,
            ),
        )

    /**
     * Dropping a default needs the column to exist.
     */
    private fun createPreconditions(change: DropDefaultValueChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * Dropping a primary key needs the named key to exist on the table.
     */
    private fun createPreconditions(change: DropPrimaryKeyChange) =
        listOf(
            createPrimaryKeyExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.constraintName,
            ),
        )

    /**
     * Dropping a table needs the table to exist.
     */
    private fun createPreconditions(change: DropTableChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Dropping a unique constraint needs the named constraint to exist.
     */
    private fun createPreconditions(change: DropUniqueConstraintChange) =
        listOf(
            createUniqueConstraintExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.constraintName,
            ),
        )

    /**
     * The single column name goes through the comma-splitting helper; the positional arguments map
     * to catalog, schema, table and columnNames. A null name yields no check at all, where the
     * other overloads always emit one.
     */
    private fun createPreconditions(change: DropNotNullConstraintChange) =
        createColumnExistsPreconditions(
            change.catalogName,
            change.schemaName,
            change.tableName,
            change.columnName,
        )

    /**
     * The old column must exist and the new name must be free.
     */
    private fun createPreconditions(change: RenameColumnChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.oldColumnName,
            ),
            not(
                createColumnExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.tableName,
                    change.newColumnName,
                ),
            ),
        )

    /**
     * Only the old sequence is checked; nothing is checked for the new name.
     */
    private fun createPreconditions(change: RenameSequenceChange) =
        listOf(
            createSequenceExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.oldSequenceName,
            ),
        )

    /**
     * The old table must exist and the new name must be free.
     */
    private fun createPreconditions(change: RenameTableChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.oldTableName,
            ),
            not(
                createTableExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.newTableName,
                ),
            ),
        )

    /**
     * The old view must exist and the new name must be free.
     */
    private fun createPreconditions(change: RenameViewChange) =
        listOf(
            createViewExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.oldViewName,
            ),
            not(
                createViewExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.newViewName,
                ),
            ),
        )

    /**
     * Deleting rows needs the table to exist.
     */
    private fun createPreconditions(change: DeleteDataChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Altering a sequence needs the sequence to exist.
     */
    private fun createPreconditions(change: AlterSequenceChange) =
        listOf(
            createSequenceExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.sequenceName,
            ),
        )

    /**
     * Inserting rows needs the table to exist.
     */
    private fun createPreconditions(change: InsertDataChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Updating rows needs the table to exist.
     */
    private fun createPreconditions(change: UpdateDataChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Loading data needs the table to exist.
     */
    private fun createPreconditions(change: LoadDataChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Both source columns must exist before they are merged.
     */
    private fun createPreconditions(change: MergeColumnChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.column1Name,
            ), createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.column2Name,
            ),
            // The final column is created by the merge, so it must not exist yet.
            not(
                createColumnExistsPrecondition(
                    change.catalogName,
                    change.schemaName,
                    change.tableName,
                    change.finalColumnName,
                ),
            ),
        )

    /**
     * Changing a column's type needs the column to exist.
     */
    private fun createPreconditions(change: ModifyDataTypeChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * Setting table remarks needs the table to exist.
     */
    private fun createPreconditions(change: SetTableRemarksChange) =
        listOf(
            createTableExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
            ),
        )

    /**
     * Setting column remarks needs the column to exist.
     */
    private fun createPreconditions(change: SetColumnRemarksChange) =
        listOf(
            createColumnExistsPrecondition(
                change.catalogName,
                change.schemaName,
                change.tableName,
                change.columnName,
            ),
        )

    /**
     * Turns a comma-separated list of names into one column check per name. Each name is trimmed,
     * and empty pieces are dropped. Example: " a,,b " gives checks for "a" and "b". A null or
     * blank string gives an empty list.
     */
    private fun createColumnExistsPreconditions(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
        columnNames: String?,
    ): List<Precondition> {
        if (columnNames == null) {
            return emptyList()
        }
        return columnNames
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { createColumnExistsPrecondition(catalogName, schemaName, tableName, it) }
    }

    /**
     * Each helper below builds a fresh precondition on every call. The catalog and schema default
     * to null when the caller omits them.
     */
    private fun createTableExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
    ): Precondition {
        val result = TableExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.tableName = tableName
        return result
    }

    /**
     * Column checks are the most used of these helpers; every property is copied as given, null
     * included.
     */
    private fun createColumnExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
        columnName: String?,
    ): Precondition {
        val result = ColumnExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.tableName = tableName
        result.columnName = columnName
        return result
    }

    /**
     * The table name is set along with the index name, so the index is looked up on that table.
     */
    private fun createIndexExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
        indexName: String?,
    ): Precondition {
        val result = IndexExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.tableName = tableName
        result.indexName = indexName
        return result
    }

    /**
     * Sequences are located by catalog, schema and name only; there is no table.
     */
    private fun createSequenceExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        sequenceName: String?,
    ): Precondition {
        val result = SequenceExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.sequenceName = sequenceName
        return result
    }

    /**
     * Views are located by catalog, schema and name only.
     */
    private fun createViewExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        viewName: String?,
    ): Precondition {
        val result = ViewExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.viewName = viewName
        return result
    }

    /**
     * The table property here is the table that holds the foreign key.
     */
    private fun createForeignKeyExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        foreignKeyTableName: String?,
        foreignKeyName: String?,
    ): Precondition {
        val result = ForeignKeyExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.foreignKeyTableName = foreignKeyTableName
        result.foreignKeyName = foreignKeyName
        return result
    }

    /**
     * The key name may be null, leaving only catalog, schema and table set.
     */
    private fun createPrimaryKeyExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
        primaryKeyName: String?,
    ): Precondition {
        val result = PrimaryKeyExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.tableName = tableName
        result.primaryKeyName = primaryKeyName
        return result
    }

    /**
     * The constraint name may be null, leaving only catalog, schema and table set.
     */
    private fun createUniqueConstraintExistsPrecondition(
        catalogName: String? = null,
        schemaName: String? = null,
        tableName: String?,
        constraintName: String?,
    ): Precondition {
        val result = UniqueConstraintExistsPrecondition()
        result.catalogName = catalogName
        result.schemaName = schemaName
        result.tableName = tableName
        result.constraintName = constraintName
        return result
    }

    /**
     * Negates one check by nesting it as the only child of a NotPrecondition. The overloads use it
     * for objects a change creates or renames to.
     */
    private fun not(precondition: Precondition): Precondition {
        val result = NotPrecondition()
        result.addNestedPrecondition(precondition)
        return result
    }
}
