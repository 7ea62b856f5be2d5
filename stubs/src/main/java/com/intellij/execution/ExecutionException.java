// Stand-in for the IDE host (platform): a configuration could not be started
package com.intellij.execution;
public class ExecutionException extends Exception {
  public ExecutionException(String message) { super(message); }
  public ExecutionException(Throwable cause) { super(cause); }
  public ExecutionException(String message, Throwable cause) { super(message, cause); }
}
