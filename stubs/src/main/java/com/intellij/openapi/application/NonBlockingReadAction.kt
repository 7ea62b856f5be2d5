// Stand-in for the IDE host (platform): a read action computed on an executor whose result is handed to the EDT; coalesced and expirable
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Consumer

class NonBlockingReadAction<T> internal constructor(private val task: Callable<out T>) {
  private var coalesce: List<Any?>? = null
  private val expire = ArrayList<Disposable>()
  private var finish: Consumer<in T>? = null

  fun coalesceBy(vararg equality: Any?) = apply { coalesce = equality.toList() }
  fun expireWith(parent: Disposable) = apply { expire.add(parent) }
  /**
   * The task only expires with the project here and does not wait for indexing to end, as the
   * platform's inSmartMode does.
   */
  fun inSmartMode(project: Project) = apply { expire.add(project) }
  /**
   * The condition is ignored, so the task never expires through it, unlike the platform.
   */
  fun expireWhen(condition: () -> Boolean) = this
  fun finishOnUiThread(state: ModalityState, consumer: Consumer<in T>) = apply { finish = consumer }
  private fun expired() = expire.any { Disposer.isDisposed(it) || (it as? Project)?.isDisposed == true }

  fun executeSynchronously(): T = task.call()

  fun submit(executor: Executor): CompletableFuture<T> {
    val future = CompletableFuture<T>()
    val app = ApplicationManager.getApplication() as ApplicationImpl
    coalesce?.let { key -> synchronized(running) { running.put(key, future)?.cancel(false) } }
    executor.execute(app.track {
      if (future.isCancelled || expired()) { future.cancel(false); return@track }
      val value = try { task.call() } catch (e: Throwable) { future.completeExceptionally(e); e.printStackTrace(); return@track }
      val f = finish
      if (f == null) future.complete(value)
      else app.invokeLater {
        if (future.isCancelled || expired()) future.cancel(false)
        else try { f.accept(value); future.complete(value) } catch (e: Throwable) { future.completeExceptionally(e); throw e }
      }
    })
    future.whenComplete { _, _ -> coalesce?.let { key -> synchronized(running) { running.remove(key, future) } } }
    return future
  }

  companion object { private val running = HashMap<List<Any?>, CompletableFuture<*>>() }
}
