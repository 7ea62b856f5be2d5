// Stand-in for the IDE host (platform): a project opened from a folder; modules from .idea/modules.txt (lines `name[=dir][: dependency names]`) or the folder itself
package com.intellij.openapi.project.impl

import com.intellij.execution.RunManager
import com.intellij.openapi.components.impl.ServiceContainer
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.nio.file.Files
import java.nio.file.Path

class ProjectImpl(dir: Path) : UserDataHolderBase(), Project {
  val dir: Path = dir.toAbsolutePath().normalize()
  private val services = ServiceContainer(this, this.dir.resolve(".idea"), "project")
  private val bus = MessageBus()
  @Volatile private var disposed = false
  val extensionCache = HashMap<String, List<*>>()

  val modules: List<Module> by lazy {
    val f = this.dir.resolve(".idea/modules.txt")
    val lines = if (Files.isRegularFile(f)) Files.readAllLines(f).map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() } else emptyList()
    if (lines.isEmpty()) listOf(ModuleImpl(this, this.dir.fileName.toString(), this.dir, emptyList()))
    else lines.map { l ->
      val head = l.substringBefore(':').trim()
      val deps = if (':' in l) l.substringAfter(':').split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
      ModuleImpl(this, head.substringBefore('=').trim(), this.dir.resolve(head.substringAfter('=', ".").trim()).normalize(), deps)
    }
  }

  /**
   * The name is always the folder name; the IDE prefers a name stored in .idea/.name.
   */
  override fun getName(): String = dir.fileName.toString()
  override fun getBasePath(): String = dir.toString().replace('\\', '/')
  override fun isDisposed() = disposed
  override fun isOpen() = !disposed
  override fun isDefault() = false
  override fun getMessageBus() = bus
  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
  override fun save() {
    services.save()
    RunManager.getInstance(this).save()
  }
  override fun dispose() {
    if (disposed) return
    disposed = true
    ProjectManager.getInstance().closed(this)
    services.all().filterIsInstance<com.intellij.openapi.Disposable>().forEach { Disposer.dispose(it) }
  }
  override fun toString() = "Project($name)"
}
