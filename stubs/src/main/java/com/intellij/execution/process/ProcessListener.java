// Stand-in for the IDE host (platform): listens to a running process
package com.intellij.execution.process;
import com.intellij.openapi.util.Key;
public interface ProcessListener {
  default void startNotified(ProcessEvent event) { }
  default void processTerminated(ProcessEvent event) { }
  default void onTextAvailable(ProcessEvent event, Key outputType) { }
}
