// Stand-in for the IDE host (platform): the Java launch settings of a run configuration
package com.intellij.execution;
import java.util.Map;
/**
 * The IDE inherits the program, directory and environment members from
 * CommonProgramRunConfigurationParameters.
 */
public interface CommonJavaRunConfigurationParameters {
  void setVMParameters(String value);
  String getVMParameters();
  boolean isAlternativeJrePathEnabled();
  void setAlternativeJrePathEnabled(boolean enabled);
  String getAlternativeJrePath();
  void setAlternativeJrePath(String path);
  String getRunClass();
  String getPackage();
  void setProgramParameters(String value);
  String getProgramParameters();
  void setWorkingDirectory(String value);
  String getWorkingDirectory();
  void setEnvs(Map<String, String> envs);
  Map<String, String> getEnvs();
  void setPassParentEnvs(boolean passParentEnvs);
  boolean isPassParentEnvs();
}
