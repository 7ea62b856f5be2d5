// Stand-in for the IDE host (platform): the quoted value of an XML attribute
package com.intellij.psi.xml;
import com.intellij.psi.PsiElement;
public interface XmlAttributeValue extends PsiElement { String getValue(); }
