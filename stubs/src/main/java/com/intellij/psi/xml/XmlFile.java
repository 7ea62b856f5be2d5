// Stand-in for the IDE host (platform): the PSI of an XML file
package com.intellij.psi.xml;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
public interface XmlFile extends PsiFile {
  XmlDocument getDocument();
  default XmlTag getRootTag() { XmlDocument d = getDocument(); return d == null ? null : d.getRootTag(); }
  interface XmlDocument extends PsiElement { XmlTag getRootTag(); }
}
