// Stand-in for the IDE host (platform): the application's thread pools (work on them is tracked for the launcher)
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.*

object AppExecutorUtil {
  private val pool = Executors.newScheduledThreadPool(4) { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }

  private class Tracked(private val delegate: ScheduledExecutorService) : ScheduledExecutorService by delegate {
    private fun app() = ApplicationManager.getApplication() as ApplicationImpl
    override fun execute(command: Runnable) = delegate.execute(app().track(command))
    override fun submit(task: Runnable): Future<*> = delegate.submit(app().track(task))
    override fun <T> submit(task: Callable<T>): Future<T> { val a = app(); a.begin(); return delegate.submit(Callable { try { task.call() } finally { a.done() } }) }
  }
  private val tracked: ScheduledExecutorService = Tracked(pool)

  @JvmStatic fun getAppExecutorService(): ExecutorService = tracked
  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = tracked
  // Ignores both arguments and returns the shared pool; the platform's executor runs at most
  // maxThreads tasks at once.
  @JvmStatic fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService = tracked
}
