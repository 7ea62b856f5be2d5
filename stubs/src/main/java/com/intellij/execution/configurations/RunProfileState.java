// Stand-in for the IDE host (platform): a prepared run; execute() starts it
package com.intellij.execution.configurations;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
public interface RunProfileState {
  ProcessHandler execute(Executor executor) throws ExecutionException;
}
