// Stand-in for the IDE host (platform): base of run configurations; options live in a RunConfigurationOptions object
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;

/**
 * The IDE's base also keeps before-run tasks and log files, which its clone copies too; none exist
 * here.
 */
public abstract class RunConfigurationBase<T> implements RunConfiguration {
  private final Project project;
  private final ConfigurationFactory factory;
  private String name;
  private RunConfigurationOptions options;

  protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    this.project = project; this.factory = factory; this.name = name;
  }
  @Override public Project getProject() { return project; }
  @Override public ConfigurationFactory getFactory() { return factory; }
  @Override public String getName() { return name; }
  @Override public void setName(String name) { this.name = name; }
  @Override public Icon getIcon() { return factory == null ? null : factory.getIcon(); }
  @Override public void checkConfiguration() throws RuntimeConfigurationException { }
  protected Class<? extends RunConfigurationOptions> getOptionsClass() { return RunConfigurationOptions.class; }
  protected RunConfigurationOptions getOptions() {
    if (options == null) {
      try { options = getOptionsClass().getDeclaredConstructor().newInstance(); }
      catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
    return options;
  }
  public RunConfigurationOptions getState() { return getOptions(); }
  public void loadState(RunConfigurationOptions state) { getOptions().copyFrom(state); }
  public void doCopyOptionsFrom(RunConfigurationBase<?> other) { getOptions().copyFrom(other.getOptions()); }
  @SuppressWarnings("unchecked") @Override public RunConfigurationBase<T> clone() {
    try {
      RunConfigurationBase<T> c = (RunConfigurationBase<T>) super.clone();
      c.options = null;
      c.doCopyOptionsFrom(this);
      return c;
    } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }
  @Override public String toString() { return getType().getDisplayName() + ": " + name; }
}
