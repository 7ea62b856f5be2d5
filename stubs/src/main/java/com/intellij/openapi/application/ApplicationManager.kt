// Stand-in for the IDE host (platform): the application; tracks pending background/EDT work so the launcher can wait for it
package com.intellij.openapi.application

import com.intellij.openapi.components.impl.ServiceContainer
import com.intellij.openapi.util.Computable
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

object ApplicationManager {
  private val app = ApplicationImpl()
  @JvmStatic fun getApplication(): Application = app
}

class ApplicationImpl internal constructor() : Application {
  private val services = ServiceContainer(null, null, "application")
  private val bus = MessageBus()
  private val pending = AtomicInteger()
  private val lock = Object()

  fun track(r: Runnable): Runnable {
    pending.incrementAndGet()
    return Runnable { try { r.run() } catch (e: Throwable) { e.printStackTrace() } finally { done() } }
  }
  fun begin() { pending.incrementAndGet() }
  fun done() { if (pending.decrementAndGet() == 0) synchronized(lock) { lock.notifyAll() } }
  fun awaitIdle() {
    while (true) {
      synchronized(lock) { while (pending.get() > 0) lock.wait(200) }
      if (!SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeAndWait {}
      Thread.sleep(100)
      if (pending.get() == 0) return
    }
  }

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(track(runnable))
  /**
   * The modality is ignored, so work runs in posting order even while a modal dialog is open,
   * where the platform holds non-modal work back.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) { if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable) }
  override fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  /**
   * The computation runs at once on the calling thread with no lock, unlike the platform, which
   * takes the read or write lock and allows write actions only on the EDT.
   */
  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
  override fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()
  override fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit(action)
  override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = AppExecutorUtil.getAppExecutorService().submit(action)
  override fun isDispatchThread() = SwingUtilities.isEventDispatchThread()
  override fun isUnitTestMode() = java.lang.Boolean.getBoolean("idea.is.unit.test")
  override fun isHeadlessEnvironment() = GraphicsEnvironment.isHeadless()
  override fun getMessageBus() = bus
  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
}
