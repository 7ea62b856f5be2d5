// Stand-in for the IDE host (platform): a file holding classes
package com.intellij.psi;
public interface PsiClassOwner extends PsiFile { PsiClass[] getClasses(); }
