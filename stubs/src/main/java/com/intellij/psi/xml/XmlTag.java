// Stand-in for the IDE host (platform): an XML tag
package com.intellij.psi.xml;
import com.intellij.psi.PsiNamedElement;
public interface XmlTag extends PsiNamedElement {
  String getLocalName();
  String getNamespacePrefix();
  String getNamespace();
  XmlAttribute[] getAttributes();
  XmlAttribute getAttribute(String qname);
  String getAttributeValue(String qname);
  XmlAttribute setAttribute(String qname, String value);
  XmlTag[] getSubTags();
  XmlTag[] findSubTags(String qname);
  XmlTag findFirstSubTag(String qname);
  XmlTag getParentTag();
  XmlTag addSubTag(XmlTag subTag, boolean first);
  boolean isEmpty();
}
