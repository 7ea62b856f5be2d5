// Stand-in for the IDE host (platform): finds the module of a file or PSI element (the module whose folder holds it, deepest first)
package com.intellij.openapi.module

import com.intellij.openapi.module.impl.ModuleImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.nio.file.Paths

open class ModuleUtilCore {
  companion object {
    @JvmStatic fun findModuleForFile(file: VirtualFile?, project: Project): Module? {
      val p = file?.let { runCatching { Paths.get(it.path).toAbsolutePath().normalize() }.getOrNull() } ?: return null
      return ModuleManager.getInstance(project).modules.filter { p.startsWith((it as ModuleImpl).dir) }.maxByOrNull { (it as ModuleImpl).dir.nameCount }
    }
    @JvmStatic fun findModuleForFile(file: com.intellij.psi.PsiFile): Module? = findModuleForPsiElement(file)
    @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
      val vf = (element as? com.intellij.psi.PsiDirectory)?.virtualFile ?: element.containingFile?.let { it.virtualFile ?: it.originalFile.virtualFile } ?: return null
      return findModuleForFile(vf, element.project)
    }
  }
}
