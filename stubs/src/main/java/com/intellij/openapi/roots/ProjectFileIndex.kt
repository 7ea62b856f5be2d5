// Stand-in for the IDE host (platform): which module and source root a file belongs to
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  private fun rootOf(file: VirtualFile) = getModuleForFile(file)?.let { m -> ModuleRootManager.getInstance(m).sourceRootsWithTypes.firstOrNull { VfsUtilCore.isAncestor(it.first, file, false) } }
  fun getModuleForFile(file: VirtualFile): Module? = ModuleUtilCore.findModuleForFile(file, project)
  /**
   * Any file under a module folder counts here; the IDE leaves excluded folders out of content.
   */
  fun isInContent(file: VirtualFile) = getModuleForFile(file) != null
  fun isInSource(file: VirtualFile) = rootOf(file) != null
  fun isInTestSourceContent(file: VirtualFile) = rootOf(file)?.second?.isForTests == true
  fun getSourceRootForFile(file: VirtualFile): VirtualFile? = rootOf(file)?.first
  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
