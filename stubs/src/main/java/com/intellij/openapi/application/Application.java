// Stand-in for the IDE host (platform): the application (EDT = the Swing event thread, pooled threads, read/write actions)
package com.intellij.openapi.application;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
public interface Application {
  void invokeLater(Runnable runnable);
  void invokeLater(Runnable runnable, ModalityState state);
  void invokeAndWait(Runnable runnable);
  void invokeAndWait(Runnable runnable, ModalityState state);
  <T> T runReadAction(Computable<T> computation);
  <T> T runWriteAction(Computable<T> computation);
  Future<?> executeOnPooledThread(Runnable action);
  <T> Future<T> executeOnPooledThread(Callable<T> action);
  boolean isDispatchThread();
  boolean isUnitTestMode();
  boolean isHeadlessEnvironment();
  MessageBus getMessageBus();
  <T> T getService(Class<T> serviceClass);
}
