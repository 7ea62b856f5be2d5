// Stand-in for the IDE host (platform): a module = a folder with src/main/java, src/main/resources and test roots
package com.intellij.openapi.module.impl

import com.intellij.openapi.components.impl.ServiceContainer
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

class ModuleImpl(private val project: Project, private val name: String, val dir: Path, val dependencyNames: List<String>) : UserDataHolderBase(), Module {
  private val services = ServiceContainer(this, null, "module")
  override fun getName() = name
  override fun getProject() = project
  override fun getModuleDirPath(): String = dir.toString().replace('\\', '/')
  /**
   * Follows the project only; dispose below does nothing, unlike an IDE module's own disposal.
   */
  override fun isDisposed() = project.isDisposed
  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
  override fun dispose() {}
  override fun toString() = "Module($name)"
}
