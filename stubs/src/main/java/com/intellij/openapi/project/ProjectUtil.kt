// Stand-in for the IDE host (platform): project helpers (project dir, modules)
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
  /**
   * Only the base path here, unlike the IDE's content-root guess.
   */
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(project.basePath)
}

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules
