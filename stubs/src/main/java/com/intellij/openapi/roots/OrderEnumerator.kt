// Stand-in for the IDE host (platform): class path roots; a module's libraries are the jars in its lib/ folder
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathsList
import java.nio.file.Files
import java.nio.file.Path

class OrderEnumerator private constructor(private val modules: List<Module>) {
  private var sources = true
  fun librariesOnly() = apply { sources = false }
  /**
   * Both are no-ops here, so roots stay source folders and jars; the IDE's classes() yields
   * compiled output roots.
   */
  fun runtimeOnly() = this
  fun classes() = this
  val roots: Array<VirtualFile> get() = paths().mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toTypedArray()
  fun collectPaths(list: PathsList) = paths().forEach { list.add(it.toString()) }
  private fun paths(): List<Path> = modules.flatMap { m ->
    val lib = (m as ModuleImpl).dir.resolve("lib")
    val own = if (sources) ModuleRootManager.getInstance(m).sourceRoots.map { it.toNioPath() } else emptyList()
    own + if (Files.isDirectory(lib)) Files.list(lib).use { s -> s.filter { it.toString().endsWith(".jar") }.sorted().toList() } else emptyList()
  }.distinct()
  companion object {
    @JvmStatic fun orderEntries(project: Project) = OrderEnumerator(ModuleManager.getInstance(project).modules.toList())
    @JvmStatic fun orderEntries(module: Module) = OrderEnumerator(listOf(module) + ModuleRootManager.getInstance(module).dependencies)
  }
}
