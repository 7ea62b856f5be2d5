// Stand-in for the IDE host (platform): a completion item
package com.intellij.codeInsight.lookup;
import com.intellij.psi.PsiElement;
import java.util.Collections;
import java.util.Set;
public abstract class LookupElement {
  public abstract String getLookupString();
  public Set<String> getAllLookupStrings() { return Collections.singleton(getLookupString()); }
  public Object getObject() { return this; }
  /**
   * Unwraps only a PsiElement; the platform also unwraps resolve results and pointers.
   */
  public PsiElement getPsiElement() { Object o = getObject(); return o instanceof PsiElement ? (PsiElement) o : null; }
  public boolean isCaseSensitive() { return true; }
  @Override public String toString() { return getLookupString(); }
}
