// Stand-in for the IDE host (JPA model): build-system facts of a module: Maven plugins from its pom.xml, Maven/Gradle run commands
package com.intellij.jpa.jpb.model.core.es

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

enum class BuildSystem { MAVEN, GRADLE }

class PluginInfo(val groupId: String?, val artifact: String, val version: String?, val configs: Map<String, Any?>)

class CommandInfo(val command: String, val buildSystem: BuildSystem, val modules: List<Module>)

object ExternalSystemInfo {
  @JvmStatic
  fun getPlugins(module: Module, resolveProperties: Boolean): Iterable<PluginInfo> {
    val dir = ModuleRootManager.getInstance(module).contentRoots.firstOrNull() ?: return emptyList()
    val pom = File(dir.path, "pom.xml").takeIf { it.isFile } ?: return emptyList()
    val project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).documentElement
    val props = HashMap<String, String>()
    project.child("properties")?.elements()?.forEach { props[it.tagName] = it.textContent.trim() }
    listOf("groupId", "artifactId", "version").forEach { n -> project.child(n)?.let { props["project.$n"] = it.textContent.trim() } }
    props["project.basedir"] = dir.path
    props["basedir"] = dir.path
    // Placeholders resolve in one pass from this pom alone, so nested ${...} values and parent-pom
    // or environment ones stay as written, unlike in Maven.
    fun value(s: String): String = if (!resolveProperties) s else Regex("""\$\{([^}]+)}""").replace(s) { m -> props[m.groupValues[1]] ?: m.value }
    val build = project.child("build") ?: return emptyList()
    val plugins = (build.child("plugins")?.elements().orEmpty() + build.child("pluginManagement")?.child("plugins")?.elements().orEmpty())
      .filter { it.tagName == "plugin" }
    // Managed-only plugins are returned too, and a plugin in both lists keeps only its plugins
    // entry; in Maven, pluginManagement only configures declared plugins.
    return plugins.distinctBy { it.child("artifactId")?.textContent?.trim() }.mapNotNull { p ->
      val artifact = p.child("artifactId")?.textContent?.trim() ?: return@mapNotNull null
      val configs = p.child("configuration")?.let { configMap(it, ::value) } ?: emptyMap()
      PluginInfo(p.child("groupId")?.textContent?.trim(), artifact, p.child("version")?.textContent?.trim()?.let(::value), configs)
    }
  }

  @JvmStatic
  fun getCommandInfo(env: ExecutionEnvironment): CommandInfo? {
    val name = env.runProfile.name.trim()
    val (tool, rest) = name.substringBefore(' ') to name.substringAfter(' ', "")
    val buildSystem = when (tool.substringAfterLast('/')) {
      "mvn", "mvnw" -> BuildSystem.MAVEN
      "gradle", "gradlew" -> BuildSystem.GRADLE
      else -> return null
    }
    val modules = ModuleManager.getInstance(env.project).modules.filter { m -> Regex("(^|[\\s:/])${Regex.escape(m.name)}([\\s:]|$)").containsMatchIn(rest) }
    return CommandInfo(rest, buildSystem, modules)
  }

  private fun configMap(e: Element, value: (String) -> String): Map<String, Any?> =
    e.elements().groupBy { it.tagName }.mapValues { (_, list) ->
      val items = list.map { if (it.elements().isEmpty()) value(it.textContent.trim()) else configMap(it, value) }
      items.singleOrNull() ?: items
    }

  private fun Element.elements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
  private fun Element.child(name: String): Element? = elements().firstOrNull { it.tagName == name }
}
