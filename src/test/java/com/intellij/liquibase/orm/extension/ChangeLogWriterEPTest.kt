/*
 * Exercises the changelog writers from the extension point in a real project opened on a temporary
 * folder. The first test gives each writer a tree of one changeset with one addColumn and turns it
 * into source text. It writes that text twice into the same file, then has Liquibase parse the
 * file from disk to prove both writes survived in order. The second test puts a master changelog
 * and two included files on disk. It then calls addIncludeChangeLog repeatedly to check that
 * repeated includes are not written twice.
 */
package com.intellij.liquibase.orm.extension

import com.intellij.liquibase.core.LiquibaseCreator.ObjectQuotingStrategy
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.ChangeModel
import com.intellij.liquibase.orm.gui.ChangeSetModel
import com.intellij.liquibase.orm.gui.IncludeInfo
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode
import liquibase.changelog.ChangeLogParameters
import liquibase.database.core.PostgresDatabase
import liquibase.parser.ChangeLogParserFactory
import liquibase.resource.DirectoryResourceAccessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The changelog writers as plugin.xml registers them: each format written (and appended to) and read back by Liquibase; includes. */
class ChangeLogWriterEPTest {
  /**
   * The temporary folder is both the project root and the directory the writers save into, so
   * Liquibase can read the written files through a directory resource accessor.
   */
  @get:Rule val tmp = TemporaryFolder()
  /**
   * Set in open() because the rule's folder exists only once the test runs, not when the instance
   * is constructed.
   */
  private lateinit var project: Project
  /**
   * Serves as the target database when source is generated and as the parameter context when the
   * file is parsed back.
   */
  private val database = PostgresDatabase()

  @Before
  fun open() {
    project = ProjectManager.getInstance().loadAndOpenProject(tmp.root.toPath())
  }

  @After
  fun close() = project.dispose()

  @Test
  fun writesEachTypeAndAppendsToAnExistingFileThatLiquibaseReadsBack() {
    val writers = ChangeLogWriterEP.getAll(project)
    // Fixes both the set of registered writers and their order, XML first and SQL last.
    assertEquals(listOf("XML", "YAML", "JSON", "SQL"), writers.map { it.supportedFileType().toString() })
    for (writer in writers) {
      val type = writer.supportedFileType()
      // The file name takes the type's first extension, such as changes.xml for XML, and the model
      // points at the temporary folder.
      val model = ChangeLogModel("changes.${type.fileExtensions.first()}").apply { directory = tmp.root.path }
      // The second pass writes into the file the first pass created, which is what checks
      // appending.
      for (id in listOf("1", "2")) {
        val source = writer.getSourceFromTree(changeLogNode(model, id), database)
        // File writes run inside a write command action, as the platform requires for changes to
        // project files.
        WriteCommandAction.runWriteCommandAction(project, Computable {
          writer.writeChangeLogIntoFile(model, source, ObjectQuotingStrategy.QUOTE_ONLY_RESERVED_WORDS, emptyList(), database)
        })
      }
      val accessor = DirectoryResourceAccessor(tmp.root)
      // The parser is chosen from the file name, so each format is read back by Liquibase's own
      // parser for it.
      val changeLog = ChangeLogParserFactory.getInstance().getParser(model.fileName, accessor).parse(model.fileName, ChangeLogParameters(database), accessor)
      assertEquals(type.toString(), listOf("1", "2"), changeLog.changeSets.map { it.id })
      // Changes written by the SQL writer come back as raw sql changes, while the other formats
      // keep the addColumn tag.
      val expected = if (type == LiquibaseFileType.SQL) "sql" else "addColumn"
      assertEquals(type.toString(), listOf(expected, expected), changeLog.changeSets.flatMap { it.changes }.map { it.serializedObjectName })
    }
  }

  @Test
  fun includesAFileOnceAndAFolderOncePerChangeLog() {
    // The master starts with an empty root, so any include line found later was written by
    // addIncludeChangeLog.
    val master = file("master.xml", """<databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog">
</databaseChangeLog>
""")
    val first = file("changes/a.yaml", "databaseChangeLog: []\n")
    val second = file("changes/b.yaml", "databaseChangeLog: []\n")
    val writer = ChangeLogWriterEP.getInstance(project, LiquibaseFileType.XML)
    // Wraps each call in a write command action. The map gives the directories already included
    // per changelog path and is empty by default.
    fun include(info: IncludeInfo, included: Map<String, Set<com.intellij.psi.PsiDirectory>> = emptyMap()) =
      WriteCommandAction.runWriteCommandAction(project, Computable { writer.addIncludeChangeLog(info, included) })
    // The same file include with context dev is issued twice, yet only one include line is
    // expected, so the second call must add nothing.
    include(IncludeInfo(master, first, "dev", false))
    include(IncludeInfo(master, first, "dev", false))
    // With true, b.yaml yields an includeAll of its directory, changes/, rather than a file
    // include, as the final assertion expects.
    include(IncludeInfo(master, second, null, true))
    // Here the map already lists that directory for this master, so no second includeAll may
    // appear.
    include(IncludeInfo(master, second, null, true), mapOf(master.virtualFile!!.path to setOf(second.containingDirectory!!)))
    // Lines are trimmed and only those starting with <include are kept, which covers both include
    // and includeAll elements.
    assertEquals(listOf("""<include file="changes/a.yaml" relativeToChangelogFile="true" context="dev"/>""",
                        """<includeAll path="changes/" relativeToChangelogFile="true"/>"""),
                 File(tmp.root, "master.xml").readLines().map { it.trim() }.filter { it.startsWith("<include") })
  }

  /**
   * Builds the tree a writer consumes: the changelog model at the root, one changeset node parsed
   * from XML text, and one change node per child tag. The id sets both the changeset id and the
   * column name, so id 2 gives changeset 2 adding column c2.
   */
  private fun changeLogNode(model: ChangeLogModel, id: String): DefaultMutableTreeNode {
    val xml = """<databaseChangeLog><changeSet id="$id" author="t"><addColumn tableName="person"><column name="c$id" type="INTEGER"/></addColumn></changeSet></databaseChangeLog>"""
    // single() requires the parsed root to hold exactly one changeset tag.
    val changeSetTag = (PsiFileFactory.getInstance(project).createFileFromText("in.xml", xml) as XmlFile).rootTag!!.subTags.single()
    val changeSetNode = DefaultMutableTreeNode(ChangeSetModel(changeSetTag))
    changeSetTag.subTags.forEach { changeSetNode.add(DefaultMutableTreeNode(ChangeModel(it, LiquibaseChange.DangerLevel.SAFE))) }
    return DefaultMutableTreeNode(model).apply { add(changeSetNode) }
  }

  /**
   * Writes the text to disk, creating parent directories, and refreshes the virtual file system so
   * the new file can be found as a PSI file. The non-null assertions fail the test if either
   * lookup returns null.
   */
  private fun file(path: String, text: String): PsiFile {
    val file = File(tmp.root, path).apply { parentFile.mkdirs(); writeText(text) }
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(file.path)!!)!!
  }
}
