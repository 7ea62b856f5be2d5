// Stand-in for the IDE host (platform): a node of a file's syntax tree (see psi.impl.TreePsiElement for the text-backed tree)
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/**
 * Declares only part of the IntelliJ Platform PsiElement methods; accept, getNode and textMatches,
 * for instance, are absent.
 */
public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];
  Project getProject();
  Language getLanguage();
  PsiManager getManager();
  PsiElement getParent();
  PsiElement[] getChildren();
  PsiElement getFirstChild();
  PsiElement getLastChild();
  PsiElement getNextSibling();
  PsiElement getPrevSibling();
  PsiFile getContainingFile();
  TextRange getTextRange();
  int getTextOffset();
  String getText();
  PsiElement copy();
  PsiElement add(PsiElement element);
  void delete();
  PsiElement replace(PsiElement newElement);
  boolean isValid();
  boolean isWritable();
  boolean isPhysical();
  PsiReference getReference();
  PsiReference[] getReferences();
  PsiElement getNavigationElement();
}
