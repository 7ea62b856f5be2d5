// Stand-in for the IDE host (platform): the project's modules and their dependency graph
package com.intellij.openapi.module

import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.graph.Graph

class ModuleManager(private val project: Project) {
  val modules: Array<Module> get() = (project as ProjectImpl).modules.toTypedArray()
  /**
   * Same order as modules here, while the IDE sorts modules by their dependencies.
   */
  val sortedModules: Array<Module> get() = modules
  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }
  fun moduleGraph(): Graph<Module> = object : Graph<Module> {
    override fun getNodes(): Collection<Module> = modules.toList()
    override fun getIn(n: Module): Iterator<Module> = (n as ModuleImpl).dependencyNames.mapNotNull { findModuleByName(it) }.iterator()
    override fun getOut(n: Module): Iterator<Module> = modules.filter { n.name in (it as ModuleImpl).dependencyNames }.iterator()
  }
  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}
