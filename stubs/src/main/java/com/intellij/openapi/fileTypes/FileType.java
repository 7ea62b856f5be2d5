// Stand-in for the IDE host (platform): kind of file, chosen by extension
package com.intellij.openapi.fileTypes;
public interface FileType {
  String getName();
  String getDefaultExtension();
  default String getDescription() { return getName(); }
  default boolean isBinary() { return false; }
  default javax.swing.Icon getIcon() { return null; }
}
