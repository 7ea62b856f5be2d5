// Stand-in for the IDE host (platform): command-line parameters and a command line that starts a real process
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import java.io.File

class ParametersList {
  private val params = ArrayList<String>()
  fun add(parameter: String) { params.add(parameter) }
  fun add(name: String, value: String?) { params.add(name); value?.let { params.add(it) } }
  fun addAll(parameters: List<String>) { params.addAll(parameters) }
  val list: List<String> get() = params.toList()
  override fun toString() = params.joinToString(" ")
}

class GeneralCommandLine(var exePath: String) {
  val parametersList = ParametersList()
  var workDirectory: File? = null
  val environment: MutableMap<String, String> = LinkedHashMap()
  var isPassParentEnvironment = true
  fun addParameter(p: String) = parametersList.add(p)
  fun addParameters(ps: List<String>) = parametersList.addAll(ps)
  fun setWorkDirectory(path: String?) { workDirectory = path?.let { File(it) } }
  /**
   * Only arguments with spaces are quoted here and inner quotes are not escaped, unlike the IDE's
   * ParametersListUtil join.
   */
  val commandLineString: String get() = (listOf(exePath) + parametersList.list).joinToString(" ") { if (' ' in it) "\"$it\"" else it }

  fun createProcess(): Process = try {
    val pb = ProcessBuilder(listOf(exePath) + parametersList.list)
    workDirectory?.let { pb.directory(it) }
    if (!isPassParentEnvironment) pb.environment().clear()
    pb.environment().putAll(environment)
    pb.start()
  } catch (e: Exception) { throw ExecutionException("Cannot start $exePath: ${e.message}", e) }
}
