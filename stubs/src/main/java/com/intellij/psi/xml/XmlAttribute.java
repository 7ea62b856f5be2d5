// Stand-in for the IDE host (platform): an attribute of an XML tag
package com.intellij.psi.xml;
import com.intellij.psi.PsiNamedElement;
public interface XmlAttribute extends PsiNamedElement {
  String getLocalName();
  String getValue();
  void setValue(String value);
  XmlAttributeValue getValueElement();
  @Override XmlTag getParent();
}
