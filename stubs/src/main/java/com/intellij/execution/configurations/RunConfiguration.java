// Stand-in for the IDE host (platform): a run configuration
package com.intellij.execution.configurations;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
public interface RunConfiguration extends RunProfile, Cloneable {
  Project getProject();
  ConfigurationFactory getFactory();
  /**
   * Null factory throws here; the IDE returns UnknownConfigurationType instead.
   */
  default ConfigurationType getType() { return getFactory().getType(); }
  void setName(String name);
  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
  void checkConfiguration() throws RuntimeConfigurationException;
  RunConfiguration clone();
}
