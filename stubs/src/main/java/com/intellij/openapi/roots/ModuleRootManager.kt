// Stand-in for the IDE host (platform): a module's content root and source roots (src/{main,test}/{java,kotlin,resources} that exist)
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.java.JavaResourceRootType
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class ModuleRootManager(val module: Module) {
  private fun find(rel: String) = LocalFileSystem.getInstance().findFileByNioFile((module as ModuleImpl).dir.resolve(rel))
  /**
   * Roots come only from these fixed folders, when they exist, rather than from the module's
   * configured roots as in the IDE.
   */
  val sourceRootsWithTypes: List<Pair<VirtualFile, JpsModuleSourceRootType<*>>> get() = listOf(
    "src/main/java" to JavaSourceRootType.SOURCE, "src/main/kotlin" to JavaSourceRootType.SOURCE, "src/main/resources" to JavaResourceRootType.RESOURCE,
    "src/test/java" to JavaSourceRootType.TEST_SOURCE, "src/test/kotlin" to JavaSourceRootType.TEST_SOURCE, "src/test/resources" to JavaResourceRootType.TEST_RESOURCE,
  ).mapNotNull { (p, t) -> find(p)?.let { it to t } }
  val contentRoots: Array<VirtualFile> get() = listOfNotNull(find(".")).toTypedArray()
  val sourceRoots: Array<VirtualFile> get() = sourceRootsWithTypes.map { it.first }.toTypedArray()
  fun getSourceRoots(includingTests: Boolean): Array<VirtualFile> = sourceRootsWithTypes.filter { includingTests || !it.second.isForTests }.map { it.first }.toTypedArray()
  fun getSourceRoots(type: JpsModuleSourceRootType<*>): List<VirtualFile> = sourceRootsWithTypes.filter { it.second == type }.map { it.first }
  fun getSourceRoots(types: Set<JpsModuleSourceRootType<*>>): List<VirtualFile> = sourceRootsWithTypes.filter { it.second in types }.map { it.first }
  val dependencies: Array<Module> get() = ModuleManager.getInstance(module.project).moduleGraph().getIn(module).asSequence().toList().toTypedArray()
  companion object {
    @JvmStatic fun getInstance(module: Module): ModuleRootManager = module.getService(ModuleRootManager::class.java)
  }
}
