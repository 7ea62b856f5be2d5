// Stand-in for the IDE host (platform): reference contributors (registered as <psi.referenceContributor language=...>) and providers
package com.intellij.psi

import com.intellij.patterns.ElementPattern
import com.intellij.util.ProcessingContext

/**
 * registerReferenceProvider ignores its priority argument and keeps providers in registration
 * order.
 */
abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

open class PsiReferenceRegistrar {
  internal val providers = ArrayList<Pair<ElementPattern<*>, PsiReferenceProvider>>()
  @JvmOverloads fun registerReferenceProvider(pattern: ElementPattern<out PsiElement>, provider: PsiReferenceProvider, priority: Double = 0.0) {
    providers.add(pattern to provider)
  }
}
