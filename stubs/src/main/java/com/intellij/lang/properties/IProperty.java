// Stand-in for the IDE host (platform): a key=value entry of a .properties file
package com.intellij.lang.properties;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiElement;
public interface IProperty {
  String getKey();
  String getName();
  String getValue();
  String getUnescapedValue();
  void setValue(String value);
  PropertiesFile getPropertiesFile();
  PsiElement getPsiElement();
}
