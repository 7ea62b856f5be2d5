// Stand-in for the IDE host (platform): a project's run configurations, kept in memory and saved in .idea/runConfigurations.properties
package com.intellij.execution

import com.intellij.execution.configurations.*
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

open class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name: String get() = configuration.name
  val type: ConfigurationType get() = configuration.type
  val factory: ConfigurationFactory get() = configuration.factory
  override fun toString() = "$name (${type.displayName})"
}

class RunManager(private val project: Project) {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null
  private val file get() = Paths.get(project.basePath, ".idea", "runConfigurations.properties")

  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()
  fun findConfigurationByName(name: String?) = settings.firstOrNull { it.name == name }
  fun findConfigurationByTypeAndName(type: ConfigurationType, name: String) = settings.firstOrNull { it.type == type && it.name == name }
  fun createConfiguration(name: String, factory: ConfigurationFactory) =
    RunnerAndConfigurationSettings(factory.createConfiguration(name, factory.createTemplateConfiguration(project)))
  fun addConfiguration(s: RunnerAndConfigurationSettings) { if (s !in settings) settings.add(s) }

  private fun load() {
    if (!Files.isRegularFile(file)) return
    val p = Properties().apply { Files.newBufferedReader(file).use { load(it) } }
    var i = 0
    while (p.getProperty("config.$i.name") != null) {
      val k = "config.$i."
      val factory = ConfigurationTypeUtil.findConfigurationType(p.getProperty(k + "type"))?.configurationFactories?.firstOrNull { it.getId() == p.getProperty(k + "factory") }
      if (factory != null) {
        val s = createConfiguration(p.getProperty(k + "name"), factory)
        (s.configuration as? RunConfigurationBase<*>)?.state?.values?.let { v ->
          p.stringPropertyNames().filter { it.startsWith(k + "option.") }.forEach { v[it.removePrefix(k + "option.")] = p.getProperty(it) }
        }
        settings.add(s)
      }
      i++
    }
    selectedConfiguration = findConfigurationByName(p.getProperty("selected"))
  }

  /**
   * Writes only the name, type id, factory id and, for configurations based on
   * RunConfigurationBase, each option as a string (enums by name) to a properties file; the IDE
   * keeps run configurations as XML in its project files.
   */
  fun save() {
    if (settings.isEmpty() && !Files.exists(file)) return
    val p = Properties()
    settings.forEachIndexed { i, s ->
      val k = "config.$i."
      p[k + "name"] = s.name; p[k + "type"] = s.type.id; p[k + "factory"] = s.factory.getId()
      (s.configuration as? RunConfigurationBase<*>)?.state?.values?.forEach { (n, v) -> if (v != null) p[k + "option.$n"] = (v as? Enum<*>)?.name ?: v.toString() }
    }
    selectedConfiguration?.let { p["selected"] = it.name }
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { p.store(it, "run configurations (stand-in IDE host)") }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java).also { it.ensureLoaded() }
  }
  @Volatile private var loaded = false
  @Synchronized private fun ensureLoaded() { if (!loaded) { loaded = true; load() } }
}

object ProgramRunnerUtil {
  @JvmField val started = CopyOnWriteArrayList<ProcessHandler>()

  @JvmStatic fun executeConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor) =
    executeConfiguration(ExecutionEnvironment(executor, settings.configuration.project, settings.configuration, settings))

  /**
   * Invalid configurations and start failures are printed to stderr and give null, unlike the IDE,
   * whose runner returns nothing and reports such errors in its UI.
   */
  @JvmStatic fun executeConfiguration(environment: ExecutionEnvironment): ProcessHandler? {
    val config = environment.runProfile
    val name = config.name
    try {
      (config as? RunConfiguration)?.checkConfiguration()
    } catch (e: RuntimeConfigurationException) {
      System.err.println("[run] configuration '$name' is not valid: ${e.message}")
      return null
    }
    println("[run] $name")
    return try {
      val state = config.getState(environment.executor, environment) ?: return null
      state.execute(environment.executor).also { started.add(it) }
    } catch (e: ExecutionException) {
      System.err.println("[run] cannot start '$name': ${e.message}")
      null
    }
  }
}
