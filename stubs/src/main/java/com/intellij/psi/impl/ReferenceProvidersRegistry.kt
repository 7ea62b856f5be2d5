// Stand-in for the IDE host (platform): asks the reference contributors of the element's language for its references
package com.intellij.psi.impl

import com.intellij.openapi.extensions.impl.PluginRegistry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext

/**
 * References come from each matching provider in registration order, where the platform registry
 * sorts providers by priority first.
 */
object ReferenceProvidersRegistry {
  private val registrars = HashMap<String, PsiReferenceRegistrar>()

  @Synchronized private fun registrar(language: String): PsiReferenceRegistrar = registrars.getOrPut(language) {
    PsiReferenceRegistrar().also { r ->
      PluginRegistry.extensions("com.intellij.psi.referenceContributor").filter { (it.attrs["language"] ?: "") in setOf(language, "") }.forEach {
        (PluginRegistry.instantiate(Class.forName(it.className, true, it.loader), null) as PsiReferenceContributor).registerReferenceProviders(r)
      }
    }
  }

  @JvmStatic fun getReferences(element: PsiElement): Array<PsiReference> {
    val file = element.containingFile ?: return PsiReference.EMPTY_ARRAY
    val r = registrar(file.language.id)
    return r.providers.filter { it.first.accepts(element) }.flatMap { (_, p) -> p.getReferencesByElement(element, ProcessingContext()).toList() }.toTypedArray()
  }
}
