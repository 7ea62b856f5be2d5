/*
 * Connects the ORM model to Liquibase's diff engine. A LiquibaseGenerationContext is registered
 * for the run so that code can find it by id. The model side, an IntellijDatabase, and the data
 * source, a DasDatabase, are snapshotted for the same object types and compared. Differences are
 * turned into change sets, except unexpected key indexes and out-of-scope objects, which are
 * marked handled. The action asks for the scope, reports when nothing differs, and otherwise opens
 * the preview on the XML. Any exception goes to the error dialog.
 */
package com.intellij.liquibase.orm.action

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.action.creation.EventDataProviderEP
import com.intellij.jpa.jpb.model.core.model.RdbmsDataStore
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.DiffGeneratorErrorDialog
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.LiquibaseGenerationContextRegistry
import com.intellij.liquibase.orm.LiquibaseManager
import com.intellij.liquibase.orm.db.DasDatabase
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.liquibase.orm.gui.ChangeLogPreviewDialog
import com.intellij.liquibase.orm.gui.DiffScopeDialog
import com.intellij.liquibase.orm.runWithPluginClassLoader
import com.intellij.liquibase.orm.util.showDiffGenerationGroupNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.xml.XmlFile
import liquibase.CatalogAndSchema
import liquibase.changelog.ChangeSet
import liquibase.database.Database
import liquibase.database.DatabaseFactory
import liquibase.diff.DiffGeneratorFactory
import liquibase.diff.compare.CompareControl
import liquibase.diff.output.DiffOutputControl
import liquibase.diff.output.changelog.DiffToChangeLog
import liquibase.ext.intellij.ChangesetTemplatesApplicator
import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.ext.intellij.database.connection.IntellijConnection
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.serializer.core.xml.XMLChangeLogSerializer
import liquibase.snapshot.SnapshotControl
import liquibase.snapshot.SnapshotGeneratorFactory
import liquibase.structure.DatabaseObject
import liquibase.structure.core.Column
import liquibase.structure.core.ForeignKey
import liquibase.structure.core.Index
import liquibase.structure.core.PrimaryKey
import liquibase.structure.core.Sequence
import liquibase.structure.core.Table
import liquibase.structure.core.UniqueConstraint
import java.io.ByteArrayOutputStream

/**
 * Generates the Liquibase changes that bring a data source's database to a persistence unit of
 * the ORM model (the unit and entities picked in the diff scope dialog), and opens them in the
 * changelog preview. The data source is the one selected in the database view, else the
 * project's only one.
 */
class GenerateDiffChangeLogAction : LiquibaseAction() {
  override fun customUpdate(e: AnActionEvent, project: Project) {
    // Enabled only when some ORM diff provider exists and a data source is found. The check runs
    // on a background thread, as getActionUpdateThread asks.
    e.presentation.setEnabledAndVisible(OrmDiffModelProvider.getAllForProject(project).isNotEmpty() && findDataSource(e, project) != null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun doActionPerformed(e: AnActionEvent, project: Project) {
    val dataSource = findDataSource(e, project) ?: return
    val scope = DiffScopeDialog(project)
    // Unless the scope dialog is confirmed and yields a unit, nothing happens.
    if (!scope.showAndGet()) return
    val unit = scope.getPersistenceUnit() ?: return
    val local = dataSource.localDataSource
    // The type read from the JDBC URL also tells the error dialog which database failed.
    val dbType = DbType.fromJdbcUrl(local.url)
    try {
      val changeSets = generateChangeSets(project, unit, dataSource, scope.getEntities())
      if (changeSets.isEmpty()) {
        showDiffGenerationGroupNotification(project, LiquibaseResourceBundle.message("diff.no.changes"), NotificationType.INFORMATION)
        return
      }
      val changeLog = changeLogXml(changeSets)
      // The preview takes one XML root tag per data store, so the serialized text is parsed back
      // into an XML PSI file.
      val rootTag = (PsiFileFactory.getInstance(project).createFileFromText("diff-changelog.xml", changeLog) as XmlFile).rootTag!!
      val dataStore = RdbmsDataStore(local.uniqueId, local.name, local.url, local.username)
      // targetDatabase is null for a type Liquibase does not know, and null is passed on as it is.
      ChangeLogPreviewDialog(project, mapOf(dataStore to rootTag), unit.ormFramework, targetDatabase(dbType)).show()
    } catch (ex: Exception) {
      DiffGeneratorErrorDialog.show(project, ex, dbType)
    }
  }

  private fun findDataSource(e: AnActionEvent, project: Project): DbDataSource? {
    val facade = DbPsiFacadeImpl.getInstance(project)
    val selected = EventDataProviderEP.AGGREGATOR_NOT_DEFAULT.getRdbmsDataStore(e)
    // A data store chosen in the event's context wins. Otherwise singleOrNull gives a data source
    // only when the project has exactly one.
    return if (selected != null) facade.findDataSource(selected.id) else facade.dataSources.singleOrNull()
  }

  companion object {
    /**
     * The object types both snapshots collect and the comparison covers. Any other type is left
     * out of the diff.
     */
    private val TYPES: Array<Class<out DatabaseObject>> = arrayOf(
      Table::class.java, Column::class.java, PrimaryKey::class.java, ForeignKey::class.java, Index::class.java,
      UniqueConstraint::class.java, Sequence::class.java,
    )

    /**
     * The change sets that bring [dataSource]'s database (as last introspected) to [entities] of
     * [unit]: Liquibase's diff of the model (an IntellijDatabase) against the data source (a
     * DasDatabase), with the project's changeset templates applied.
     */
    @JvmStatic
    fun generateChangeSets(
      project: Project, unit: OrmUnit, dataSource: DbDataSource, entities: List<OrmEntity> = unit.entities,
    ): List<ChangeSet> = runWithPluginClassLoader {
      val dbType = DbType.fromJdbcUrl(dataSource.localDataSource.url)
      val context = LiquibaseGenerationContext(project, unit.module, unit.ormFramework, dbType, entities, unit.entities)
      // Registered before the database is opened. The finally block unregisters it, even when the
      // diff throws.
      LiquibaseGenerationContextRegistry.register(context)
      try {
        val reference = DatabaseFactory.getInstance().openDatabase(IntellijConnection.url(context, dbType), null, null, null,
          ClassLoaderResourceAccessor()) as IntellijDatabase
        val comparison = DasDatabase(dataSource)
        val referenceSchema = CatalogAndSchema(reference.defaultCatalogName, reference.defaultSchemaName)
        val comparisonSchema = CatalogAndSchema(comparison.defaultCatalogName, comparison.defaultSchemaName)
        // A single comparison pairs the model's default schema with the database's, so objects
        // match across the two schema names.
        val schemaComparisons = arrayOf(CompareControl.SchemaComparison(referenceSchema, comparisonSchema))
        // The reference snapshot comes first. In compare, missing objects are those the database
        // lacks, and unexpected ones are those it has beyond the model.
        val snapshots = listOf(reference to referenceSchema, comparison to comparisonSchema).map { (database, schema) ->
          SnapshotGeneratorFactory.getInstance().createSnapshot(arrayOf(schema), database, SnapshotControl(database, *TYPES))
            .also { it.schemaComparisons = schemaComparisons }
        }
        val diffResult = DiffGeneratorFactory.getInstance().compare(snapshots[0], snapshots[1], CompareControl(schemaComparisons, TYPES.toSet()))
        // Catalog, schema and tablespace names are left out of the generated changes.
        val control = DiffOutputControl(false, false, false, schemaComparisons)
        // An index that a key of the database brings along (a unique constraint's, or on MariaDB a
        // foreign key's, of the same name) stays or goes with its key.
        diffResult.getUnexpectedObjects(Index::class.java).filter { isKeyIndex(it) }.forEach { control.setAlreadyHandledUnexpected(it) }
        // With some of the unit's entities in scope, only their tables may lose objects.
        if (entities.size < unit.entities.size) {
          // An unexpected object is kept only if tableOf names a table and the model database
          // finds an entity for it. An object without a table, such as a Sequence, is always
          // marked handled.
          diffResult.unexpectedObjects.filter { tableOf(it)?.let { table -> reference.findOrmEntityByTableName(table) } == null }
            .forEach { control.setAlreadyHandledUnexpected(it) }
        }
        val changeSets = DiffToChangeLog(diffResult, control)
          .apply { setChangeSetAuthor(LiquibaseManager.getInstance(project).getChangeSetAuthor()) }
          .generateChangeSets()
        // The templates are applied, through the model database, to the same list that is
        // returned.
        ChangesetTemplatesApplicator(reference).apply(changeSets)
        changeSets
      } finally {
        LiquibaseGenerationContextRegistry.unregister(context)
      }
    }

    /**
     * Maps an object to the name of its table. A foreign key counts for its own, referencing
     * table, and any type not listed gives null.
     */
    private fun tableOf(o: DatabaseObject): String? = when (o) {
      is Table -> o.name
      is ForeignKey -> o.foreignKeyTable?.name
      is PrimaryKey -> o.table?.name
      is Column -> o.relation?.name
      is Index -> o.relation?.name
      is UniqueConstraint -> o.relation?.name
      else -> null
    }

    private fun isKeyIndex(index: Index): Boolean {
      // An index whose relation is not a Table is never a key index.
      val table = index.relation as? Table ?: return false
      val keyNames = table.uniqueConstraints.map { it.name } + table.outgoingForeignKeys.map { it.name }
      // Names are compared ignoring case, against both unique constraints and outgoing foreign
      // keys.
      return keyNames.any { it.equals(index.name, ignoreCase = true) }
    }

    /** The change sets as the text of an XML changelog. */
    @JvmStatic
    fun changeLogXml(changeSets: List<ChangeSet>): String = runWithPluginClassLoader {
      // The changelog is serialized into memory and decoded as UTF-8.
      ByteArrayOutputStream().also { XMLChangeLogSerializer().write(changeSets, it) }.toString(Charsets.UTF_8)
    }

    /** Liquibase's database of the type, without a connection: what the preview renders SQL for. */
    internal fun targetDatabase(dbType: DbType): Database? = runWithPluginClassLoader {
      // Looked up by the type's Liquibase short name. The result is null when Liquibase has no
      // database of that name.
      DatabaseFactory.getInstance().getDatabase(dbType.getLiquibaseDbms())
    }
  }
}
