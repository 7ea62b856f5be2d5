package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.jpa.jpb.model.util.DiffHelper
import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.time.LocalDate

/**
 * Project-wide Liquibase queries: whether the Liquibase features apply, names for new changelogs,
 * and the contexts and labels the project's changelogs use.
 */
class LiquibaseHelper(private val project: Project) {

  /**
   * Liquibase features apply to any open project; with [requireLibrary] the project must also have
   * the Liquibase library.
   */
  fun isLiquibaseSupported(project: Project, requireLibrary: Boolean): Boolean =
    !project.isDisposed && (!requireLibrary || DiffHelper.hasLiquibaseLibrary(project))

  /**
   * A free changelog name (without extension) for [dirPath]: "changelog-<date>", then "_1", "_2"...
   * while a file of that name (any extension) exists there or the name is in [reservedNames].
   */
  fun generateChangeLogName(dirPath: String?, reservedNames: List<String>): String {
    val taken = dirPath?.let { File(it).listFiles()?.map { f -> f.nameWithoutExtension } }.orEmpty() + reservedNames
    val base = "changelog-" + LocalDate.now()
    return generateSequence(0) { it + 1 }.map { if (it == 0) base else base + "_" + it }.first { it !in taken }
  }

  fun findAllContexts(scope: GlobalSearchScope): Collection<String> = findAllValues(scope, CONTEXT_PATTERN)

  fun findAllLabels(scope: GlobalSearchScope): Collection<String> = findAllValues(scope, LABELS_PATTERN)

  /**
   * Reads the changelogs under the project's source roots that lie in [scope] and collects the
   * names used in the attribute (XML), key (YAML, JSON) or changeset option (SQL) matched by
   * [pattern]. Expressions such as "dev and !test" give their names.
   */
  private fun findAllValues(scope: GlobalSearchScope, pattern: Regex): Collection<String> {
    val result = sortedSetOf<String>()
    val psiManager = PsiManager.getInstance(project)
    JpbVfsUtil.getProjectSourceRoots(project, LiquibaseManager.sourceTypes).flatMap { it.allFiles() }.distinct()
      .filter { scope.contains(it) }
      .mapNotNull { psiManager.findFile(it) }
      .filter { LiquibaseConstant.isLiquibaseChangeLog(it) }
      .forEach { file ->
        pattern.findAll(file.text).forEach { m ->
          val value = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return@forEach
          value.split(EXPRESSION_SEPARATORS).filterTo(result) { it.isNotBlank() && it.lowercase() !in OPERATORS }
        }
      }
    return result
  }

  private fun VirtualFile.allFiles(): List<VirtualFile> =
    if (isDirectory) children.flatMap { it.allFiles() } else listOf(this)

  companion object {
    private const val VALUE = """\s*[=:]\s*(?:"([^"]*)"|'([^']*)'|([^\s"',}]+(?:,[^\s"',}]+)*))"""
    private val CONTEXT_PATTERN = Regex("""\b(?:contexts?|contextFilter)$VALUE""")
    private val LABELS_PATTERN = Regex("""\blabels$VALUE""")
    private val EXPRESSION_SEPARATORS = Regex("""[\s,()!]+""")
    private val OPERATORS = setOf("and", "or", "not")

    @JvmStatic
    fun getInstance(project: Project): LiquibaseHelper = project.getService(LiquibaseHelper::class.java)
  }
}
