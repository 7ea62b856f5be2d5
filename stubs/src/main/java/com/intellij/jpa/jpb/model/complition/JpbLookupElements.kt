// Stand-in for the IDE host (JPA model): completion items for table names (name, package hint, class, icon, lookup strings)
package com.intellij.jpa.jpb.model.complition

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.psi.PsiElement
import javax.swing.Icon

class JpbLookupElement(private val name: String, val tailText: String?) : LookupElement() {
  private var psi: PsiElement? = null
  private var lookupStrings: Set<String> = setOf(name)
  private var caseSensitive = true
  var icon: Icon? = null
    private set

  fun withPsiElement(element: PsiElement) = apply { psi = element }
  fun withIcon(icon: Icon) = apply { this.icon = icon }
  fun withLookupStrings(strings: List<String?>) = apply { lookupStrings = setOf(name) + strings.filterNotNull() }
  fun withCaseSensitivity(caseSensitive: Boolean) = apply { this.caseSensitive = caseSensitive }

  override fun getLookupString(): String = name
  override fun getAllLookupStrings(): Set<String> = lookupStrings
  override fun getPsiElement(): PsiElement? = psi
  override fun isCaseSensitive(): Boolean = caseSensitive
  override fun toString() = if (tailText == null) name else "$name ($tailText)"
}

object JpbLookupElements {
  @JvmStatic
  fun element(name: String, tailText: String?): JpbLookupElement = JpbLookupElement(name, tailText)
}
