/*
 * Tests, without starting Liquibase, the parts the update jobs rely on: run configuration
 * validation, cloning and editing, matching and naming of configurations, run-info providers,
 * Maven plugin configs, context and label collection, and changelog resolution through Spring
 * paths, includes and linked modules. Projects come from LiquibaseUpdateJobsTest.openProject, with
 * its default changelogs and data sources, and tearDown removes them through closeAll.
 */
package com.intellij.liquibase.orm

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsProviderEP
import com.intellij.liquibase.core.dom.DatabaseChangeLog
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.MASTER
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.PART
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.PG_ID
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.changeLog
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.closeAll
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.file
import com.intellij.liquibase.orm.LiquibaseUpdateJobsTest.Companion.openProject
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.run.LiquibaseBuildSystemRunInfoProvider
import com.intellij.liquibase.orm.run.LiquibaseConfigurationSettingsEditor
import com.intellij.liquibase.orm.run.LiquibaseConfigurationType
import com.intellij.liquibase.orm.run.LiquibaseRunConfiguration
import com.intellij.liquibase.orm.run.LiquibaseUpdateRunInfoProvider
import com.intellij.liquibase.orm.util.LiquibaseUpdateContextData
import com.intellij.liquibase.orm.util.getRunConfigurationSettings
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import liquibase.util.LiquibaseUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the Liquibase Update jobs rest on; no process is started here. */
class LiquibaseUpdateRulesTest {
  private val projects = ArrayList<Project>()

  @After
  fun tearDown() = closeAll(projects)

  private fun open(vararg files: Pair<String, String>) = openProject(projects, mapOf(*files))

  private fun newConfiguration(p: Project) = RunManager.getInstance(p).createConfiguration("lb",
    ConfigurationTypeUtil.findConfigurationType(LiquibaseConfigurationType::class.java).configurationFactories.single()).configuration as LiquibaseRunConfiguration

  /**
   * Only the profile and the default schema vary between calls; the rest is fixed, including the
   * changelog path db/master.xml and the DATABASECHANGELOG table name.
   */
  private fun configs(profile: String?, defaultSchema: String?) =
    LiquibaseProjectConfigs(profile, true, true, null, "db/master.xml", "DATABASECHANGELOG", defaultSchema, null)

  @Test
  fun checkConfigurationNeedsChangeLogThenKnownDataSource() {
    val p = open()
    val configuration = newConfiguration(p)
    // A blank path counts as empty, and it is reported before the data source is looked at, even
    // though PG_ID would be valid.
    configuration.myOptions.changelogFilePath = " "
    configuration.myOptions.dataSourceId = PG_ID
    assertEquals("'Root changelog file' must not be empty", assertThrows(RuntimeConfigurationException::class.java) { configuration.checkConfiguration() }.message)
    configuration.myOptions.changelogFilePath = "${p.basePath}/$MASTER"
    // An id that matches no data source is reported with the same empty message as a missing one.
    configuration.myOptions.dataSourceId = "gone"
    assertEquals("'DB connection' must not be empty", assertThrows(RuntimeConfigurationException::class.java) { configuration.checkConfiguration() }.message)
    configuration.myOptions.dataSourceId = PG_ID
    configuration.checkConfiguration()
  }

  @Test
  fun cloneKeepsStoredOptionsAndJavaLaunchSettings() {
    val configuration = newConfiguration(open())
    configuration.myOptions.changelogFilePath = "db/master.xml"
    configuration.setVMParameters("-Xmx256m")
    configuration.setWorkingDirectory("/tmp")
    configuration.setEnvs(mutableMapOf("A" to "1"))
    // The copy must carry both the stored Liquibase options and the Java launch settings set
    // through the setters.
    val copy = configuration.clone()
    assertEquals(listOf("db/master.xml", "-Xmx256m", "/tmp", mapOf("A" to "1")),
      listOf(copy.myOptions.changelogFilePath, copy.getVMParameters(), copy.getWorkingDirectory(), copy.getEnvs()))
  }

  @Test
  fun editorKeepsChangeLogPathAndRejectsBlankOne() {
    val p = open()
    val configuration = newConfiguration(p)
    configuration.myOptions.changelogFilePath = "${p.basePath}/$MASTER"
    configuration.myOptions.dataSourceId = PG_ID
    val editor = LiquibaseConfigurationSettingsEditor(configuration)
    // Resetting and applying with no edits leaves the stored absolute path unchanged.
    editor.resetFrom(configuration)
    editor.applyTo(configuration)
    assertEquals("${p.basePath}/$MASTER", configuration.myOptions.changelogFilePath)
    // Once the stored path is null, resetting the editor from it makes applyTo throw.
    configuration.myOptions.changelogFilePath = null
    editor.resetFrom(configuration)
    assertThrows(ConfigurationException::class.java) { editor.applyTo(configuration) }
  }

  @Test
  fun runConfigurationsAreMatchedByChangeLogAndDataSourceOrGetAFreeName() {
    val p = open()
    val master = file(p, MASTER)
    // No configuration exists yet, so one is created, named after profile dev, registered and
    // selected.
    val first = getRunConfigurationSettings(p, LiquibaseUpdateContextData(PG_ID, master, configs("dev", "s1"))).single()
    assertEquals("Liquibase Update [dev]", first.name)
    assertEquals(first, RunManager.getInstance(p).selectedConfiguration)
    // The same changelog with another data source is no match, so a second configuration is made,
    // and its name gets the first free numeric suffix.
    val other = getRunConfigurationSettings(p, LiquibaseUpdateContextData("maria-test", master, configs("dev", null))).single()
    assertEquals("Liquibase Update [dev] 1", other.name)
    // A match keeps the values it has and only fills blank ones.
    val again = getRunConfigurationSettings(p, LiquibaseUpdateContextData(null, master, configs("dev", "s2")))
    // With no data source id the changelog alone matches, so both earlier configurations come
    // back.
    assertEquals(listOf(first, other), again)
    assertEquals("s1", (first.configuration as LiquibaseRunConfiguration).myOptions.defaultSchema)
    // Without any key nothing is matched and the new configuration is not registered.
    val loose = getRunConfigurationSettings(p, LiquibaseUpdateContextData(null, null, null)).single()
    assertEquals("Liquibase Update", loose.name)
    assertEquals(2, RunManager.getInstance(p).allSettings.size)
  }

  @Test
  fun runInfoProvidersRecogniseLiquibaseRuns() {
    val p = open(".idea/modules.txt" to "app\nlib=lib-module")
    val providers = LiquibaseRunInfoProvider.EP_NAME.extensionList
    // Asks each registered provider in turn and takes the first non-null info for a run of the
    // given profile.
    fun info(profile: RunProfile) = providers.firstNotNullOfOrNull { it.getInfo(ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), p, profile, null)) }
    // A bare profile with only a name lets the providers judge by the command text alone; dropAll
    // is null when no provider recognised the run.
    fun command(name: String) = info(object : RunProfile {
      override fun getName() = name
      override fun getIcon() = null
      override fun getState(executor: com.intellij.execution.Executor, environment: ExecutionEnvironment) = null
    })?.dropAll
    // Liquibase goals on Maven and tasks on Gradle are recognised, with true only for dropAll; mvn
    // clean:update and gradle build are not Liquibase runs and give null.
    assertEquals(listOf(false, true, null, false, true, null),
      listOf("mvn liquibase:update", "mvn liquibase:dropAll", "mvn clean:update", "gradle rollback", "gradle dropAll", "gradle build").map(::command))
    assert(providers.any { it is LiquibaseBuildSystemRunInfoProvider } && providers.any { it is LiquibaseUpdateRunInfoProvider })

    val configuration = newConfiguration(p)
    // With no module set, the info covers every module of the project; with one set, only that
    // one; with an unknown name no provider gives info.
    assertEquals(listOf("app", "lib"), info(configuration)!!.modules.map { it.name })
    configuration.myOptions.module = "lib"
    assertEquals(listOf("lib"), info(configuration)!!.modules.map { it.name })
    configuration.myOptions.module = "gone"
    assertNull(info(configuration))
  }

  @Test
  fun buildSystemConfigsComeFromTheLiquibaseMavenPlugin() {
    fun pom(config: String) = "<project><build><plugins><plugin><artifactId>liquibase-maven-plugin</artifactId><configuration>$config</configuration></plugin></plugins></build></project>"
    // The plugin configuration has url and defaultSchemaName but no changeLogFile, so the expected
    // entry carries classpath:db/changelog/db.changelog-master.xml, schema s and no data source
    // id.
    val p = open("pom.xml" to pom("<url>jdbc:postgresql://db/x</url><defaultSchemaName>s</defaultSchemaName>"))
    val provider = LiquibaseProjectConfigsProviderEP.EP_NAME.extensionList.filterIsInstance<com.intellij.liquibase.orm.config.LiquibaseBuildSystemConfigsProvider>().single()
    val module = com.intellij.openapi.module.ModuleManager.getInstance(p).modules.single()
    assertEquals(listOf(null to LiquibaseProjectConfigs(null, true, true, "jdbc:postgresql://db/x", "classpath:db/changelog/db.changelog-master.xml",
      "DATABASECHANGELOG", "s", null)), provider.getAssociatedDataSourceIds(module))
    // Rewriting the pom with a changelog but no url yields no entry.
    java.io.File(p.basePath, "pom.xml").writeText(pom("<changeLogFile>db/a.xml</changeLogFile>"))
    assertEquals(emptyList<Any>(), provider.getAssociatedDataSourceIds(module))
  }

  @Test
  fun contextsAndLabelsAreCollectedFromXmlAndSqlChangeLogs() {
    // part.xml gets context "dev and !test" and labels "a, b", more.sql is a formatted SQL
    // changelog with context qa and label c, and notes.xml has a context attribute but is no
    // changelog.
    val p = open(PART to changeLog("""<changeSet id="2" author="tester" context="dev and !test" labels="a, b"/>"""),
      "src/main/resources/db/more.sql" to "--liquibase formatted sql\n--changeset tester:9 context:qa labels:c\nselect 1;\n",
      "src/main/resources/notes.xml" to "<notes context=\"nope\"/>")
    val helper = LiquibaseHelper.getInstance(p)
    // The expression is split into its names, test included despite the negation; master.xml's dev
    // is listed once, nope is ignored, and the result is in alphabetical order.
    assertEquals(listOf("dev", "qa", "test"), helper.findAllContexts(GlobalSearchScope.projectScope(p)).toList())
    // The labels come from part.xml, from more.sql and from master.xml's l1.
    assertEquals(listOf("a", "b", "c", "l1"), helper.findAllLabels(GlobalSearchScope.projectScope(p)).toList())
  }

  @Test
  fun changeLogIsResolvedAgainstItsRootAndLiquibaseVersionIsDetected() {
    val p = open("loose.xml" to changeLog(""))
    val manager = LiquibaseCommandManager.getInstance(p)
    // A changelog under src/main/resources resolves to that root and a path relative to it;
    // loose.xml at the top of the project resolves to the project folder as root.
    assertEquals(LiquibaseCommandManager.ChangeLogInfo("${p.basePath}/src/main/resources", "db/master.xml"), manager.resolveChangeLogInfo(file(p, MASTER).virtualFile))
    assertEquals(LiquibaseCommandManager.ChangeLogInfo(p.basePath!!, "loose.xml"), manager.resolveChangeLogInfo(file(p, "loose.xml").virtualFile))
    // the version the build puts into the sample's lib/, the one the tests run with
    assertEquals(LiquibaseUtil.getBuildVersion(), manager.findAutoDetectLiquibaseVersion())
  }

  @Test
  fun managerFindsChangeLogsBySpringPathAndIncludes() {
    val p = open("src/main/resources/application.properties" to "spring.liquibase.change-log=classpath:db/master.xml",
      PART to changeLog("""<changeSet id="2" author="tester"/><include file="master.xml" relativeToChangelogFile="true"/><include file="empty.xml" relativeToChangelogFile="true"/>"""),
      "src/main/resources/db/empty.xml" to changeLog(""))
    val manager = LiquibaseManager.getInstance(p)
    val master = file(p, MASTER).virtualFile
    // application.properties names classpath:db/master.xml, so master.xml is the one main
    // changelog found.
    assertEquals(listOf(master), manager.findMainChangeLogFilesBySpringProperty(null))
    assertEquals(master, manager.getSpringChangeLogFile("src/main/resources/db/master.xml"))
    // The include cycle ends, changelogs without changesets are left out.
    val root = DatabaseChangeLog.of(file(p, MASTER))!!
    // The map is keyed by the root changelog; its list holds master.xml, then part.xml.
    assertEquals(listOf("master.xml", "part.xml"),
      manager.collectAllChangeLogs(listOf(root))[root]!!.map { it.xmlElement.containingFile!!.name })
    // The unknown__ prefix on a column type is stripped, leaving the Java type name.
    assertEquals(setOf("java.time.Foo"), manager.findUnknownTypes("""<column type="unknown__java.time.Foo"/>"""))
    // A blank configured author falls back to the system user name.
    DiffGenerationConfig.getInstance(p).liquibaseAuthor = " "
    assertEquals(System.getProperty("user.name"), manager.getChangeSetAuthor())
  }

  @Test
  fun changeLogIsLookedUpInLinkedModulesOnceEachThoughTheyFormACycle() {
    // Modules a and b are linked to each other, and each has its own changelog under
    // src/main/resources.
    val p = open(".idea/modules.txt" to "a=a: b\nb=b: a", "a/src/main/resources/a.xml" to changeLog(""), "b/src/main/resources/db/b.xml" to changeLog(""))
    val manager = LiquibaseManager.getInstance(p)
    val a = com.intellij.openapi.module.ModuleManager.getInstance(p).findModuleByName("a")!!
    // From module a, a classpath path is found in b's resources; the missing path returns null, so
    // the search ends despite the cycle.
    assertEquals(file(p, "b/src/main/resources/db/b.xml").virtualFile, manager.getSpringChangeLogFile("classpath:db/b.xml", a))
    assertNull(manager.getSpringChangeLogFile("db/missing.xml", a))
  }
}
