// Stand-in for the IDE host (platform): element patterns (by class)
package com.intellij.patterns

import com.intellij.psi.PsiElement

interface ElementPattern<T> { fun accepts(o: Any?): Boolean }

class PsiElementPattern<T : PsiElement>(private val cls: Class<T>) : ElementPattern<T> {
  override fun accepts(o: Any?) = cls.isInstance(o)
}

object PlatformPatterns {
  @JvmStatic fun <T : PsiElement> psiElement(cls: Class<T>) = PsiElementPattern(cls)
}
