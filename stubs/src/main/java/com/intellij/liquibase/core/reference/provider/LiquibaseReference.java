// Stand-in for the IDE host (Liquibase core plug-in): base of references from changelog attribute values
package com.intellij.liquibase.core.reference.provider;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public abstract class LiquibaseReference implements PsiReference {
  protected final PsiElement myElement;

  public LiquibaseReference(PsiElement element) { myElement = element; }

  @Override public PsiElement getElement() { return myElement; }
  public Project getProject() { return myElement.getProject(); }

  @Override public TextRange getRangeInElement() {
    String t = myElement.getText();
    boolean quoted = t != null && t.length() >= 2 && (t.startsWith("\"") || t.startsWith("'"));
    return quoted ? new TextRange(1, t.length() - 1) : new TextRange(0, t == null ? 0 : t.length());
  }

  @Override public String getCanonicalText() { TextRange r = getRangeInElement(); return myElement.getText() == null ? "" : myElement.getText().substring(r.getStartOffset(), r.getEndOffset()); }
  @Override public abstract PsiElement resolve();
  @Override public Object[] getVariants() { return new Object[0]; }
  @Override public PsiElement handleElementRename(String newElementName) { return myElement; }
}
