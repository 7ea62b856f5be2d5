// Stand-in for the IDE host (Liquibase core plug-in): the failures of the last Liquibase run, read from its output and kept in the project
package com.intellij.liquibase.core.exception

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class LiquibaseStartExceptionsHolder : PersistentStateComponent<LiquibaseStartExceptionsHolder.State> {
  class Failure {
    var path: String? = null
    var changeSet: String? = null
    var text: String? = null
    var line: Int = 0
  }

  class State {
    var failures: MutableList<Failure> = ArrayList()
  }

  class ExceptionInfo(val changeSetId: String?, val exceptionText: String?, val line: Int?)

  private var state = State()

  override fun getState() = state
  override fun loadState(state: State) { this.state = state }

  fun getExceptionForFile(file: PsiFile): ExceptionInfo? {
    val p = file.virtualFile?.path ?: return null
    val f = state.failures.firstOrNull { it.path?.removePrefix("classpath:")?.trimStart('/')?.let { l -> p == l || p.endsWith("/$l") } == true } ?: return null
    return ExceptionInfo(f.changeSet?.let { "$p::$it" }, f.text, f.line.takeIf { it > 0 })
  }

  @Synchronized fun runFinished(output: String) {
    val failures = ArrayList<Failure>()
    MIGRATION.findAll(output).forEach { m ->
      failures += Failure().apply { path = m.groupValues[1]; changeSet = "${m.groupValues[2]}::${m.groupValues[3]}"; text = reason(output, m.range.last + 1) }
    }
    PARSE.findAll(output).forEach { m ->
      failures += Failure().apply { path = m.groupValues[2]; line = m.groupValues[1].toInt(); text = m.groupValues[3].trim() }
    }
    state.failures = failures.distinctBy { Triple(it.path, it.changeSet, it.line) }.toMutableList()
  }

  private fun reason(output: String, from: Int): String? = output.substring(from).lineSequence().drop(1)
    .takeWhile { !it.startsWith("For more information") && !it.startsWith("Exception in thread") && !it.trimStart().startsWith("at ") && !it.startsWith("Caused by") }
    .joinToString("\n") { it.trim() }.removePrefix("Reason:").trim().ifEmpty { null }

  companion object {
    private val MIGRATION = Regex("""Migration failed for change ?set (\S+?)::(.+?)::(\S+?):""", RegexOption.IGNORE_CASE)
    private val PARSE = Regex("""Error parsing line (\d+) column \d+ of (\S+?): ([^\n]*)""")

    @JvmStatic fun getInstance(project: Project): LiquibaseStartExceptionsHolder = project.getService(LiquibaseStartExceptionsHolder::class.java)
  }
}
