// Stand-in for the IDE host (platform): a PSI element with a name
package com.intellij.psi;
public interface PsiNamedElement extends PsiElement { String getName(); PsiElement setName(String name); }
