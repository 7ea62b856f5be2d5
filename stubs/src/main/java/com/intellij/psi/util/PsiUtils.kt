// Stand-in for the IDE host (platform): PSI helpers (file of an editor, class-name parts)
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object PsiUtilBase {
  @JvmStatic fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? = editor.virtualFile?.let { PsiManager.getInstance(project).findFile(it) }
}

object ClassUtil {
  @JvmStatic fun extractClassName(fqName: String): String = fqName.substringAfterLast('.')
  @JvmStatic fun extractPackageName(fqName: String?): String = fqName?.substringBeforeLast('.', "") ?: ""
}
