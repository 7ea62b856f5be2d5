// Stand-in for the IDE host (platform): pointers to PSI elements (the stand-in keeps the element itself)
package com.intellij.psi

import com.intellij.openapi.project.Project

/**
 * Pointers here keep the element itself, so they give null once it is invalid, where a platform
 * smart pointer survives reparsing.
 */
interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
  val containingFile: PsiFile?
}

private class HardPointer<E : PsiElement>(private val e: E) : SmartPsiElementPointer<E> {
  override val element: E? get() = e.takeIf { it.isValid }
  override val containingFile: PsiFile? get() = e.containingFile
  override fun equals(other: Any?) = other is HardPointer<*> && other.e === e
  override fun hashCode() = System.identityHashCode(e)
}

class SmartPointerManager(private val project: Project) {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = HardPointer(element)
  companion object {
    @JvmStatic fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)
    @JvmStatic fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> = HardPointer(element)
  }
}
