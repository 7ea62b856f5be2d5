// Stand-in for the IDE host (platform): a Java class and its fields (made by the JPA-model stand-in; no Java parser here)
package com.intellij.psi;
public interface PsiClass extends PsiNamedElement {
  String getQualifiedName();
  PsiField[] getFields();
  default PsiField findFieldByName(String name, boolean checkBases) {
    for (PsiField f : getFields()) if (f.getName().equals(name)) return f;
    return null;
  }
}
