// Stand-in for the IDE host (platform): Java code fragments (a text PSI file; the stand-in has no Java parser)
package com.intellij.psi

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LightVirtualFile
import com.intellij.psi.impl.PsiFileImpl

/**
 * createTypeCodeFragment ignores its isPhysical and flags arguments, which shape the fragment in
 * the IntelliJ Platform.
 */
interface JavaCodeFragment : PsiFile {
  var visibilityChecker: VisibilityChecker?
  fun interface VisibilityChecker {
    fun isDeclarationVisible(declaration: PsiElement, place: PsiElement?): Visibility
    enum class Visibility { VISIBLE, NOT_VISIBLE, DEFAULT_VISIBILITY }
  }
}

class PsiTypeCodeFragmentImpl(project: Project, text: String, val context: PsiElement?) :
  PsiFileImpl(project, LightVirtualFile("fragment.java", text), JavaFileType.INSTANCE), JavaCodeFragment {
  override var visibilityChecker: JavaCodeFragment.VisibilityChecker? = null
  init { parse(text) }
}

class JavaCodeFragmentFactory(private val project: Project) {
  fun createTypeCodeFragment(text: String, context: PsiElement?, isPhysical: Boolean, flags: Int): JavaCodeFragment = PsiTypeCodeFragmentImpl(project, text, context)
  companion object {
    @JvmStatic fun getInstance(project: Project): JavaCodeFragmentFactory = project.getService(JavaCodeFragmentFactory::class.java)
  }
}
