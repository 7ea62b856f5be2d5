// Stand-in for the IDE host (platform): a named line-marker provider
package com.intellij.codeInsight.daemon;
import javax.swing.Icon;
public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
  public abstract String getName();
  public Icon getIcon() { return null; }
}
