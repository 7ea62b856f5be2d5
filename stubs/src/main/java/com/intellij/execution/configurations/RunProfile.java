// Stand-in for the IDE host (platform): something that can be run
package com.intellij.execution.configurations;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import javax.swing.Icon;
public interface RunProfile {
  String getName();
  Icon getIcon();
  RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
