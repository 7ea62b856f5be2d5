// Stand-in for the IDE host (platform): the PSI of a .properties file
package com.intellij.lang.properties.psi;
import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiFile;
import java.util.List;
import java.util.Map;
public interface PropertiesFile extends PsiFile {
  List<IProperty> getProperties();
  IProperty findPropertyByKey(String key);
  List<IProperty> findPropertiesByKey(String key);
  Map<String, String> getNamesMap();
  IProperty addProperty(String key, String value);
  @Override PsiFile getContainingFile();
}
