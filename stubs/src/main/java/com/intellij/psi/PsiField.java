// Stand-in for the IDE host (platform): a field of a Java class
package com.intellij.psi;
public interface PsiField extends PsiNamedElement { PsiClass getContainingClass(); }
