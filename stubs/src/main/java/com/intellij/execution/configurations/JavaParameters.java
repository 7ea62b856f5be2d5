// Stand-in for the IDE host (platform): how to start a JVM (JDK, class path, main class, VM/program parameters, working dir, env)
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathsList;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaParameters {
  private Sdk jdk;
  private String mainClass;
  private final PathsList classPath = new PathsList();
  private final ParametersList vmParameters = new ParametersList();
  private final ParametersList programParameters = new ParametersList();
  private String workingDirectory;
  private Map<String, String> env = new LinkedHashMap<>();
  private boolean passParentEnvs = true;
  private Charset charset;

  public Sdk getJdk() { return jdk; }
  public void setJdk(Sdk jdk) { this.jdk = jdk; }
  public String getMainClass() { return mainClass; }
  public void setMainClass(String mainClass) { this.mainClass = mainClass; }
  public PathsList getClassPath() { return classPath; }
  public ParametersList getVMParametersList() { return vmParameters; }
  public ParametersList getProgramParametersList() { return programParameters; }
  public String getWorkingDirectory() { return workingDirectory; }
  public void setWorkingDirectory(String dir) { this.workingDirectory = dir; }
  public void setWorkingDirectory(File dir) { this.workingDirectory = dir == null ? null : dir.getPath(); }
  public Map<String, String> getEnv() { return env; }
  public void setEnv(Map<String, String> env) { this.env = new LinkedHashMap<>(env); }
  public boolean isPassParentEnvs() { return passParentEnvs; }
  public void setPassParentEnvs(boolean b) { passParentEnvs = b; }
  public Charset getCharset() { return charset; }
  public void setCharset(Charset charset) { this.charset = charset; }
  /**
   * The project is ignored and UTF-8 is always set, unlike the platform, which takes the project's
   * default encoding.
   */
  public void setDefaultCharset(Project project) { charset = StandardCharsets.UTF_8; }

  public GeneralCommandLine toCommandLine() {
    // With no JDK set, this falls back to Sdk.current(), where the platform throws a
    // CantRunException.
    String home = (jdk != null ? jdk : Sdk.current()).getHomePath();
    GeneralCommandLine cl = new GeneralCommandLine(home + File.separator + "bin" + File.separator + "java");
    if (charset != null) cl.addParameter("-Dfile.encoding=" + charset.name());
    cl.addParameters(vmParameters.getList());
    if (!classPath.isEmpty()) { cl.addParameter("-classpath"); cl.addParameter(classPath.getPathsString()); }
    if (mainClass != null) cl.addParameter(mainClass);
    cl.addParameters(programParameters.getList());
    cl.setWorkDirectory(workingDirectory);
    cl.getEnvironment().putAll(env);
    cl.setPassParentEnvironment(passParentEnvs);
    return cl;
  }
}
