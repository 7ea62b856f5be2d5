// Stand-in for the IDE host (JPA model): module/project folder helpers over the platform's roots and VFS
package com.intellij.jpa.jpb.model.core.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaCodeFragment
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import java.nio.file.Files
import java.nio.file.Paths

object FileUtils {
  @JvmStatic
  fun guessModuleNotGeneratedDir(module: Module): VirtualFile? = ModuleRootManager.getInstance(module).contentRoots.firstOrNull()

  @JvmStatic
  fun getOrCreateDir(path: String, project: Project): PsiDirectory? {
    val dir = Paths.get(project.basePath).resolve(path).normalize()
    Files.createDirectories(dir)
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)?.let { PsiManager.getInstance(project).findDirectory(it) }
  }
}

object JpbVfsUtil {
  @JvmStatic
  fun getModuleSourceRoots(module: Module, types: Set<JpsModuleSourceRootType<*>>): Collection<VirtualFile> =
    ModuleRootManager.getInstance(module).getSourceRoots(types)

  @JvmStatic
  fun getProjectSourceRoots(project: Project, types: Set<JpsModuleSourceRootType<*>>): Collection<VirtualFile> =
    project.modules.flatMap { getModuleSourceRoots(it, types) }.distinct()
}

class TypeVisibilityChecker : JavaCodeFragment.VisibilityChecker {
  override fun isDeclarationVisible(declaration: PsiElement, place: PsiElement?) = JavaCodeFragment.VisibilityChecker.Visibility.VISIBLE
}
