// Stand-in for the IDE host (platform): read actions (run at once) and non-blocking read actions (background task, then the EDT)
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import java.util.concurrent.Callable;

public final class ReadAction {
  private ReadAction() {}
  public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) { return new NonBlockingReadAction<>(task); }
  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E { return action.compute(); }
  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E { action.run(); }
  @FunctionalInterface public interface ThrowableRunnable<E extends Throwable> { void run() throws E; }
}
