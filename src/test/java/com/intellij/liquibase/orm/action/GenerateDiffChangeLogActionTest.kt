/*
 * Runs the diff generator against local PostgreSQL and MariaDB. Each project holds one JPA model
 * file and one data source; generateChangeSets compares the model with the introspected schema,
 * and diff() reduces the changes to sorted labels. diffJob walks the full cycle: create everything
 * from an empty schema, apply that changelog with Liquibase and refresh, expect no changes, then
 * edit the model. After each test every project is disposed and its schema is dropped.
 */
package com.intellij.liquibase.orm.action

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.liquibase.orm.action.GenerateDiffChangeLogAction.Companion.changeLogXml
import com.intellij.liquibase.orm.action.GenerateDiffChangeLogAction.Companion.generateChangeSets
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.LiquibaseModelObjectFactoryBean
import com.intellij.liquibase.orm.config.PkConstraintName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import liquibase.Liquibase
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddForeignKeyConstraintChange
import liquibase.change.core.AddUniqueConstraintChange
import liquibase.change.core.CreateIndexChange
import liquibase.change.core.CreateSequenceChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.DropForeignKeyConstraintChange
import liquibase.change.core.DropSequenceChange
import liquibase.change.core.DropTableChange
import liquibase.change.core.DropUniqueConstraintChange
import liquibase.change.core.ModifyDataTypeChange
import liquibase.changelog.ChangeSet
import liquibase.database.DatabaseFactory
import liquibase.database.OfflineConnection
import liquibase.database.jvm.JdbcConnection
import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.precondition.core.PreconditionContainer.FailOption
import liquibase.resource.DirectoryResourceAccessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager

/**
 * The diff job on this machine's databases: the sample-like model against an empty schema, the
 * schema after its changes ran, and a changed model.
 */
class GenerateDiffChangeLogActionTest {
  /**
   * server is the connection used to create and drop the schema; url is the one that connects
   * inside it.
   */
  private class Db(val server: String, val url: String, val user: String, val driver: String, val create: String, val drop: String)

  private val postgres = Db("jdbc:postgresql://127.0.0.1:5432/postgres", "jdbc:postgresql://127.0.0.1:5432/postgres?currentSchema=$SCHEMA",
    "postgres", "org.postgresql.Driver", "create schema $SCHEMA", "drop schema if exists $SCHEMA cascade")
  private val mariaDb = Db("jdbc:mariadb://127.0.0.1:3306/", "jdbc:mariadb://127.0.0.1:3306/$SCHEMA",
    "root", "org.mariadb.jdbc.Driver", "create database $SCHEMA", "drop database if exists $SCHEMA")
  private val opened = ArrayList<Pair<Project, Db>>()

  @After
  fun tearDown() = opened.forEach { (project, db) ->
    project.dispose()
    sql(db, db.drop)
  }

  @Test
  fun generatesCreateAlterAndNoChangesOnPostgres() = diffJob(postgres)

  @Test
  fun generatesCreateAlterAndNoChangesOnMariaDb() = diffJob(mariaDb)

  private fun diffJob(db: Db) {
    // On the empty schema every model object is new: both tables and sequences, Owner's unique
    // name and email index, and Pet's foreign key to owner.
    val project = open(db, MODEL)
    assertEquals(listOf(
      "addforeignkeyconstraint pet->owner", "adduniqueconstraint owner(name)", "createindex idx_owner_email",
      "createsequence owner_seq", "createsequence pet_seq", "createtable owner", "createtable pet",
    ), diff(project))

    update(project, db)
    // After the changelog ran and the data source was refreshed, model and schema match, so
    // nothing is generated.
    assertEquals(emptyList<String>(), diff(project))

    // Widens email from 255 to 500, adds phone with length 20 and removes the Pet entity; the lazy
    // regex match removes only that one entity block.
    writeModel(project, MODEL
      .replace("""<attribute name="email" column="email" type="java.lang.String" length="255"/>""",
        """<attribute name="email" column="email" type="java.lang.String" length="500"/><attribute name="phone" column="phone" type="java.lang.String" length="20"/>""")
      .replace(Regex("""<entity name="Pet".*?</entity>""", RegexOption.DOT_MATCHES_ALL), ""))
    // Dropping Pet removes its table, its sequence and its foreign key; the widened column shows
    // as a type change to varchar(500).
    assertEquals(listOf("addcolumn owner.phone", "dropforeignkeyconstraint pet", "dropsequence pet_seq", "droptable pet",
      "modifydatatype owner.email varchar(500)"), diff(project))
  }

  /** A database unique constraint stays when the model has a unique index of its name, and goes otherwise. */
  @Test
  fun keepsUniqueConstraintOfSameNamedModelIndex() {
    val project = open(postgres, """<jpa-model><persistence-unit name="u"><entity name="Owner" table="owner">
      <attribute name="id" column="id" type="java.lang.Long" id="true"/>
      <attribute name="name" column="name" type="java.lang.String" length="100" nullable="false"/>
      <attribute name="email" column="email" type="java.lang.String" length="255"/>
      <index name="uk_owner_email" columns="email" unique="true"/></entity></persistence-unit></jpa-model>""")
    // The table is made directly with SQL: uk_owner_email shares its name with the model's unique
    // index, while uk_owner_name has no counterpart in the model.
    sql(postgres, "create table $SCHEMA.owner (id bigint primary key, name varchar(100) not null, email varchar(255), " +
      "constraint uk_owner_email unique (email), constraint uk_owner_name unique (name))")
    DbPsiFacadeImpl.getInstance(project).dataSources.single().refresh()
    // Table, columns and the same-named constraint match the model, so the only change drops
    // uk_owner_name.
    assertEquals(listOf("dropuniqueconstraint uk_owner_name"), diff(project))
  }

  /** Primary keys are named by the settings' template, foreign keys cut to the identifier length and kept unique. */
  @Test
  fun namesKeysWithinMaxIdentifierLength() {
    // A second many-to-one from Pet to Owner through previous_owner_id gives pet two foreign keys,
    // and both names must fit the limit set below.
    val project = open(postgres, MODEL.replace("""join-column="owner_id" referenced-column="id" nullable="false"/>""",
      """join-column="owner_id" referenced-column="id" nullable="false"/>
      <attribute name="ownerBefore" type="com.example.petclinic.Owner" association="many-to-one" join-column="previous_owner_id"/>"""))
    DatabaseMigrationConfig.getInstance(project).state.apply {
      pkConstraintName = PkConstraintName("PK_", "ID")
      maxIdentifierLength = 12
    }
    val changes = generate(project).flatMap { it.changes }
    val pkNames = changes.filterIsInstance<CreateTableChange>().flatMap { t -> t.columns.mapNotNull { it.constraints?.primaryKeyName } }
    // The prefix PK_ and suffix ID around the upper-cased table name give PK_OWNER_ID and
    // PK_PET_ID, both within 12 characters.
    assertEquals(listOf("PK_OWNER_ID", "PK_PET_ID"), pkNames.sorted())
    val fkNames = changes.filterIsInstance<AddForeignKeyConstraintChange>().map { it.constraintName }
    assertEquals(2, fkNames.toSet().size)
    // Both names are exactly 12 characters long yet differ, so truncation alone did not decide
    // them.
    assertTrue(fkNames.toString(), fkNames.all { it.length == 12 && it.startsWith("FK_PET") })
  }

  /** A changeset template's precondition is written with its changeset. */
  @Test
  fun writesChangesetTemplatePreconditions() {
    val project = open(postgres, MODEL)
    // A template for createTable with onFail MARK_RAN wraps each created table in a
    // not-tableExists precondition, as the regex checks for owner.
    DatabaseMigrationConfig.getInstance(project).state.liquibaseChangesetTemplates.add(
      ChangesetTemplateConfig("createTable").apply { preconditionOnFail = FailOption.MARK_RAN })
    val xml = changeLogXml(generate(project))
    assertTrue(xml, Regex("""<preConditions onFail="MARK_RAN">\s*<not>\s*<tableExists tableName="owner"/>""").containsMatchIn(xml))
  }

  /** An offline connection whose snapshot lies in an open project works on that project's model. */
  @Test
  fun offlineConnectionTakesTheProjectOfItsSnapshot() {
    val project = open(postgres, MODEL)
    val snapshot = Path.of(project.basePath!!, "snapshot.json")
    // A minimal snapshot, PostgreSQL 15 with no objects, written inside the project folder.
    Files.writeString(snapshot, """{"snapshot": {"database": {"shortName": "postgresql", "majorVersion": 15, "minorVersion": 0}, "objects": {}}}""")
    // The offline URL points at that snapshot file; the resource accessor is rooted at the
    // filesystem root, so the absolute path resolves.
    val database = IntellijDatabase().apply { connection = OfflineConnection("offline:postgresql?snapshot=$snapshot", DirectoryResourceAccessor(Path.of("/"))) }
    assertEquals(project, database.project)
    assertTrue(database.dbObjectFactory is LiquibaseModelObjectFactoryBean)
    assertEquals(project, database.liquibaseGenerator.project)
  }

  private fun open(db: Db, model: String): Project {
    // The schema is dropped before it is created, so one left by an interrupted run does not make
    // the create fail.
    sql(db, db.drop)
    sql(db, db.create)
    val dir = Files.createTempDirectory("diff")
    Files.createDirectories(dir.resolve(".idea"))
    // One data source named db with an empty password, and the model in the project's .idea folder
    // under EntitySearch.MODEL_FILE.
    Files.writeString(dir.resolve(".idea/dataSources.properties"), "db.url=${db.url}\ndb.user=${db.user}\ndb.password=\ndb.driver=${db.driver}\n")
    Files.writeString(dir.resolve(".idea/${EntitySearch.MODEL_FILE}"), model)
    return ProjectManager.getInstance().loadAndOpenProject(dir).also { opened += it to db }
  }

  private fun writeModel(project: Project, model: String) {
    val file = Path.of(project.basePath!!, ".idea", EntitySearch.MODEL_FILE).toFile()
    val stamp = file.lastModified()
    file.writeText(model)
    // The modification time is pushed two seconds ahead, so the new model is seen as changed even
    // when it is written within the same timestamp as the old one.
    file.setLastModified(stamp + 2000)
  }

  /**
   * Expects exactly one persistence unit and one data source in the project.
   */
  private fun generate(project: Project): List<ChangeSet> =
    generateChangeSets(project, EntitySearch.getInstance(project).units.single(), DbPsiFacadeImpl.getInstance(project).dataSources.single())

  /**
   * Reduces each change to a short label of kind and object, falling back to the serialized name
   * for other kinds, then lowercases and sorts so assertions do not depend on generation order.
   */
  private fun diff(project: Project): List<String> = generate(project).flatMap { it.changes }.map { c ->
    when (c) {
      is CreateTableChange -> "createTable ${c.tableName}"
      is DropTableChange -> "dropTable ${c.tableName}"
      is AddColumnChange -> "addColumn ${c.tableName}.${c.columns.joinToString { it.name }}"
      is ModifyDataTypeChange -> "modifyDataType ${c.tableName}.${c.columnName} ${c.newDataType}"
      is CreateSequenceChange -> "createSequence ${c.sequenceName}"
      is DropSequenceChange -> "dropSequence ${c.sequenceName}"
      is AddUniqueConstraintChange -> "addUniqueConstraint ${c.tableName}(${c.columnNames})"
      is DropUniqueConstraintChange -> "dropUniqueConstraint ${c.constraintName}"
      is CreateIndexChange -> "createIndex ${c.indexName}"
      is AddForeignKeyConstraintChange -> "addForeignKeyConstraint ${c.baseTableName}->${c.referencedTableName}"
      is DropForeignKeyConstraintChange -> "dropForeignKeyConstraint ${c.baseTableName}"
      else -> c.serializedObjectName
    }.lowercase()
  }.sorted()

  /** Runs the generated changelog against the database, as the update run configuration would, and introspects it again. */
  private fun update(project: Project, db: Db) {
    val dir = Files.createTempDirectory("diff-changelog")
    Files.writeString(dir.resolve("changelog.xml"), changeLogXml(generate(project)))
    // Liquibase reads changelog.xml from the temporary folder and runs it on a connection inside
    // the test schema.
    DriverManager.getConnection(db.url, db.user, "").use { c ->
      Liquibase("changelog.xml", DirectoryResourceAccessor(dir), DatabaseFactory.getInstance().findCorrectDatabaseImplementation(JdbcConnection(c)))
        .update("")
    }
    // Refreshed so that the next generate sees the tables Liquibase created.
    DbPsiFacadeImpl.getInstance(project).dataSources.single().refresh()
  }

  /**
   * Runs one statement on the server connection, which does not need the schema to exist.
   */
  private fun sql(db: Db, statement: String) = DriverManager.getConnection(db.server, db.user, "").use { it.createStatement().execute(statement) }

  companion object {
    private const val SCHEMA = "diff_test"

    /**
     * Owner and Pet each have a Long id from their own sequence; Owner's name is unique and not
     * null, email has an index, and Pet refers to Owner through owner_id.
     */
    private val MODEL = """<jpa-model><persistence-unit name="petclinic">
      <entity name="Owner" class="com.example.petclinic.Owner" table="owner">
        <attribute name="id" column="id" type="java.lang.Long" id="true" sequence="owner_seq" allocation-size="1"/>
        <attribute name="name" column="name" type="java.lang.String" length="100" unique="true" nullable="false"/>
        <attribute name="email" column="email" type="java.lang.String" length="255"/>
        <index name="idx_owner_email" columns="email"/>
      </entity>
      <entity name="Pet" class="com.example.petclinic.Pet" table="pet">
        <attribute name="id" column="id" type="java.lang.Long" id="true" sequence="pet_seq" allocation-size="1"/>
        <attribute name="name" column="name" type="java.lang.String" length="50" nullable="false"/>
        <attribute name="birthDate" column="birth_date" type="java.time.LocalDate"/>
        <attribute name="owner" type="com.example.petclinic.Owner" association="many-to-one" join-column="owner_id" referenced-column="id" nullable="false"/>
      </entity></persistence-unit></jpa-model>"""
  }
}
