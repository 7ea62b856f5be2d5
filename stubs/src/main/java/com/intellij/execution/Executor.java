// Stand-in for the IDE host (platform): how a configuration is executed (run)
package com.intellij.execution;
public interface Executor {
  String getId();
  String getActionName();
  default javax.swing.Icon getIcon() { return null; }
}
