// Stand-in for the IDE host (platform): the PSI of a properties entry
package com.intellij.lang.properties.psi;
import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiNamedElement;
public interface Property extends PsiNamedElement, IProperty {
  @Override String getName();
}
