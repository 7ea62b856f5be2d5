// Stand-in for the IDE host (platform): a reference from a PSI element to another
package com.intellij.psi;
import com.intellij.openapi.util.TextRange;
public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];
  PsiElement getElement();
  TextRange getRangeInElement();
  PsiElement resolve();
  String getCanonicalText();
  PsiElement handleElementRename(String newElementName);
  default boolean isReferenceTo(PsiElement element) { return element != null && element.equals(resolve()); }
  default Object[] getVariants() { return new Object[0]; }
  default boolean isSoft() { return false; }
}
