/*
 * Runs the plugin's Liquibase Update entry points end to end: the RunLiquibaseUpdate action, a run
 * configuration, the gutter icon on liquibase.properties, and the run and status markers on
 * changelogs. Each test opens a project through openProject and then reads DATABASECHANGELOG
 * through executed() to see which changesets ran. setUp and tearDown recreate and drop the
 * update_test target on both servers, so every test starts empty. The companion helpers are shared
 * with LiquibaseUpdateRulesTest.
 */
package com.intellij.liquibase.orm

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.orm.config.LogLevel
import com.intellij.liquibase.orm.run.LiquibaseConfigurationType
import com.intellij.liquibase.orm.run.LiquibaseRunConfiguration
import com.intellij.liquibase.orm.run.LiquibaseRunProfileState
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.DriverManager
import javax.swing.JLabel

/**
 * The Liquibase Update jobs as plugin.xml joins them, each really running `liquibase update` in a
 * separate JVM with the project's lib/ jars against this machine's PostgreSQL or MariaDB.
 */
class LiquibaseUpdateJobsTest {
  private val projects = ArrayList<Project>()

  @Before
  fun setUp() {
    sql(PG, "drop schema if exists $DB cascade", "create schema $DB")
    sql(MARIA, "drop database if exists $DB", "create database $DB")
  }

  @After
  fun tearDown() {
    closeAll(projects)
    sql(PG, "drop schema if exists $DB cascade")
    sql(MARIA, "drop database if exists $DB")
  }

  @Test
  fun updateActionOnChangeLogTakesDataSourceFromSpringProperties() {
    // The Spring properties name PG_URL, the same URL as the postgres data source, so the action
    // picks that data source and the run configuration it creates records PG_ID.
    val p = open(SPRING to "spring.datasource.url=$PG_URL\nspring.liquibase.change-log=classpath:db/master.xml\n")
    perform(p, "EditorPopup", file(p, MASTER))
    // Run from the action, no context or label filter applies: changeset 1 from master.xml and
    // changeset 2 from the included part.xml both run, in that order.
    assertEquals(listOf("1", "2"), executed(PG))
    val settings = RunManager.getInstance(p).selectedConfiguration!!
    assertEquals("Liquibase Update", settings.name)
    assertEquals(PG_ID, (settings.configuration as LiquibaseRunConfiguration).myOptions.dataSourceId)
  }

  @Test
  fun updateActionInDatabaseViewRunsOnSelectedMariaDb() {
    val p = open()
    val ds = DbPsiFacadeImpl.getInstance(p).findDataSource("mariadb")!!
    perform(p, "DatabaseViewPopup", file(p, MASTER), PlatformCoreDataKeys.SELECTED_ITEM.name to ds)
    assertEquals(listOf("1", "2"), executed(MARIA))
  }

  @Test
  fun runConfigurationPassesItsOptionsToLiquibase() {
    val p = open()
    val type = ConfigurationTypeUtil.findConfigurationType(LiquibaseConfigurationType::class.java)
    val settings = RunManager.getInstance(p).createConfiguration("lb", type.configurationFactories.single())
    val configuration = settings.configuration as LiquibaseRunConfiguration
    with(configuration.myOptions) {
      // Context dev and label l1 match changeset 1 only; changeset 2 is declared for context prod,
      // which is why only "1" is executed below.
      changelogFilePath = "${p.basePath}/$MASTER"; dataSourceId = PG_ID; context = "dev"; labels = "l1"; logLevel = LogLevel.SEVERE
    }
    val env = ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), p, configuration, settings)
    val state = configuration.getState(env.executor, env) as LiquibaseRunProfileState
    // The absolute changelog path is passed relative to src/main/resources, which the next
    // assertion shows is on the classpath; the data source's URL, user and driver follow the
    // filters.
    assertEquals(listOf("--changelogFile", "db/master.xml", "--contexts", "dev", "--labels", "l1", "--logLevel", "SEVERE",
      "--url", PG_URL, "--username", "postgres", "--driver", "org.postgresql.Driver", "update"), state.javaParameters.programParametersList.list)
    assertTrue(state.javaParameters.classPath.pathList.contains("${p.basePath}/src/main/resources"))
    ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance())
    // The run is not finished when executeConfiguration returns, so the test waits for the
    // application to go idle before reading the table.
    awaitIdle()
    assertEquals(listOf("1"), executed(PG))
  }

  @Test
  fun propertiesGutterIconRunsUpdate() {
    val p = open(PROPS to "# connection\nchangeLogFile=db/master.xml\nurl=$MARIA_URL\n")
    val markers = markers(file(p, PROPS))
    assertEquals(listOf(2), markers.map { line(it.element!!) })
    markers.single().navigationHandler.navigate(MouseEvent(JLabel(), 0, 0, 0, 0, 0, 1, false), markers.single().element)
    awaitIdle()
    assertEquals(listOf("1", "2"), executed(MARIA))
  }

  @Test
  fun runMarkerOnlyOnMainChangeLogAndStatusMarksAfterRun() {
    val p = open(PART to changeLog("""<changeSet id="2" author="tester"><createTable tableName="table_b"><column name="id" type="int"/></createTable></changeSet>
      <changeSet id="3" author="tester"><sql>select no_such_column from table_b</sql></changeSet>"""))
    val contributor = ExtensionPointName<RunLineMarkerContributor>("com.intellij.runLineMarkerContributor").extensionList
      .single { it.javaClass.simpleName == "LiquibaseUpdateMarkerProvider" }
    val runMarks = { f: PsiFile -> elements(f).mapNotNull { e -> contributor.getInfo(e)?.let { line(e) to it.actions.single() } } }
    assertEquals(listOf(2 to ActionManager.getInstance().getAction("RunLiquibaseUpdate")), runMarks(file(p, MASTER)))
    assertEquals(emptyList<Any>(), runMarks(file(p, PART)))

    val ds = DbPsiFacadeImpl.getInstance(p).findDataSource("postgres")!!
    perform(p, "DatabaseViewPopup", file(p, MASTER), PlatformCoreDataKeys.SELECTED_ITEM.name to ds)
    assertEquals(listOf("1", "2"), executed(PG))
    val status = markers(file(p, PART)).map { line(it.element!!) to it.lineMarkerTooltip }
    assertEquals(2, status.size)
    assertEquals(2 to "Executed", status[0])
    assertEquals(3, status[1].first)
    assertTrue(status[1].second!!.contains("no_such_column"))
  }

  private fun open(vararg files: Pair<String, String>) = openProject(projects, mapOf(*files))

  /**
   * Builds a data context from the project, the PSI file, its virtual file and any extra keys,
   * then requires update() to enable and show the action before performing it and waiting for
   * idle.
   */
  private fun perform(p: Project, place: String, file: PsiFile, vararg data: Pair<String, Any?>) {
    val action = ActionManager.getInstance().getAction("RunLiquibaseUpdate")
    val ctx = mapOf(CommonDataKeys.PROJECT.name to p, CommonDataKeys.PSI_FILE.name to file, CommonDataKeys.VIRTUAL_FILE.name to file.virtualFile) + data
    val e = AnActionEvent.createFromAnAction(action, null, place, SimpleDataContext.getSimpleContext(ctx, null))
    action.update(e)
    assertTrue(e.presentation.isEnabledAndVisible)
    action.actionPerformed(e)
    awaitIdle()
  }

  companion object {
    const val DB = "update_test"
    const val NS = "http://www.liquibase.org/xml/ns/dbchangelog"
    const val PG = "jdbc:postgresql://127.0.0.1:5432/postgres"
    const val PG_URL = "$PG?currentSchema=$DB"
    const val PG_ID = "pg-test"
    const val MARIA = "jdbc:mariadb://127.0.0.1:3306/"
    const val MARIA_URL = "$MARIA$DB"
    const val MASTER = "src/main/resources/db/master.xml"
    const val PART = "src/main/resources/db/part.xml"
    const val SPRING = "src/main/resources/application.properties"
    const val PROPS = "src/main/resources/liquibase.properties"

    fun changeLog(body: String) = """<?xml version="1.0" encoding="UTF-8"?>
      <databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="$NS $NS/dbchangelog-latest.xsd">$body</databaseChangeLog>"""

    fun sql(url: String, vararg statements: String) =
      DriverManager.getConnection(url, if (url.startsWith(PG)) "postgres" else "root", "").use { c -> statements.forEach { c.createStatement().execute(it) } }

    /**
     * Given PG it reads from the update_test schema, otherwise from the MariaDB test database; it
     * returns the IDs of changesets recorded as EXECUTED, in the order they ran.
     */
    fun executed(url: String): List<String> = DriverManager.getConnection(if (url == PG) PG_URL else MARIA_URL, if (url == PG) "postgres" else "root", "").use { c ->
      c.createStatement().executeQuery("select ID from DATABASECHANGELOG where EXECTYPE = 'EXECUTED' order by ORDEREXECUTED").use { rs ->
        generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
      }
    }

    /** A project folder with the master/part changelogs, both data sources and the sample lib/ jars, overridden by [files]. */
    fun openProject(projects: MutableList<Project>, files: Map<String, String>): Project {
      val dir = Files.createTempDirectory("liquibase-update")
      // By default master.xml has changeset 1 with context dev and label l1 and includes part.xml,
      // whose changeset 2 has context prod; the data sources are named postgres and mariadb, with
      // uuids PG_ID and maria-test. An entry in files with the same path replaces a default,
      // because the later map wins.
      val all = mapOf(MASTER to changeLog("""<changeSet id="1" author="tester" context="dev" labels="l1">
        <createTable tableName="table_a"><column name="id" type="int"/></createTable></changeSet><include file="part.xml" relativeToChangelogFile="true"/>"""),
        PART to changeLog("""<changeSet id="2" author="tester" context="prod"><createTable tableName="table_b"><column name="id" type="int"/></createTable></changeSet>"""),
        ".idea/dataSources.properties" to """postgres.url=$PG_URL
          postgres.user=postgres
          postgres.driver=org.postgresql.Driver
          postgres.uuid=$PG_ID
          mariadb.url=$MARIA_URL
          mariadb.user=root
          mariadb.driver=org.mariadb.jdbc.Driver
          mariadb.uuid=maria-test"""
      ) + files
      all.forEach { (path, text) -> dir.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }
      // lib/ is a symbolic link to the sample project's jars, resolved from the working directory,
      // so no jars are copied per project.
      Files.createSymbolicLink(dir.resolve("lib"), Paths.get("../stubs/sample-project/lib").toAbsolutePath().normalize())
      return ProjectManager.getInstance().loadAndOpenProject(dir).also { projects.add(it) }
    }

    /**
     * The lib link is deleted on its own first, so the recursive delete of the folder does not
     * descend into the shared sample jars.
     */
    fun closeAll(projects: List<Project>) =
      projects.forEach { p -> p.dispose(); Path.of(p.basePath!!).let { Files.delete(it.resolve("lib")); it.toFile().deleteRecursively() } }

    fun awaitIdle() = (ApplicationManager.getApplication() as ApplicationImpl).awaitIdle()

    fun file(p: Project, path: String): PsiFile =
      PsiManager.getInstance(p).findFile(LocalFileSystem.getInstance().findFileByNioFile(Path.of(p.basePath!!, path))!!)!!

    fun elements(e: PsiElement): List<PsiElement> = e.children.flatMap { listOf(it) + elements(it) }

    fun line(e: PsiElement) = e.containingFile!!.fileDocument.getLineNumber(e.textRange.startOffset) + 1

    /** The markers of every line-marker provider plugin.xml registers for the file's language. */
    fun markers(file: PsiFile): List<LineMarkerInfo<PsiElement>> {
      val result = ArrayList<LineMarkerInfo<*>>()
      val all = elements(file)
      // Instantiates each provider registered for the file's language from this plugin's
      // linemarker package and runs both passes: getLineMarkerInfo on every element, then
      // collectSlowLineMarkers on all of them into the same list.
      com.intellij.openapi.extensions.impl.PluginRegistry.extensions("com.intellij.codeInsight.lineMarkerProvider")
        .filter { it.attrs["language"] == file.language.id && it.className!!.startsWith("com.intellij.liquibase.orm.linemarker") }
        .map { Class.forName(it.className).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as LineMarkerProvider }
        .forEach { p -> all.forEach { e -> p.getLineMarkerInfo(e)?.let { result.add(it) } }; p.collectSlowLineMarkers(all, result) }
      @Suppress("UNCHECKED_CAST")
      return result as List<LineMarkerInfo<PsiElement>>
    }
  }
}
