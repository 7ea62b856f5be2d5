// Stand-in for the IDE host (platform): background tasks with a progress indicator (progress is printed; cancel stops at the next check)
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.concurrency.AppExecutorUtil

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator {
  @Volatile var isCanceled = false; private set
  var text: String? = null
    set(value) { field = value; if (value != null) println("[progress] $value") }
  var text2: String? = null
  var fraction = 0.0
  var isIndeterminate = true
  fun cancel() { isCanceled = true }
  fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() {}
  open fun onCancel() {}
  open fun onThrowable(error: Throwable) { error.printStackTrace() }
  open fun onFinished() {}
  fun queue() = ProgressManager.getInstance().run(this)
  abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title)
  abstract class Modal(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

class ProgressManager private constructor() {
  private val current = ThreadLocal<ProgressIndicator?>()
  val progressIndicator: ProgressIndicator? get() = current.get()

  /** Runs the task on a pooled thread (modal tasks: on this thread); the callbacks run on the EDT. */
  fun run(task: Task) {
    val work = Runnable {
      val indicator = ProgressIndicator()
      current.set(indicator)
      val result = runCatching { println("[progress] ${task.title}"); task.run(indicator) }
      current.remove()
      val done = Runnable {
        result.exceptionOrNull().let { e -> if (e == null) task.onSuccess() else if (e is ProcessCanceledException) task.onCancel() else task.onThrowable(e) }
        task.onFinished()
      }
      if (task is Task.Modal) done.run() else ApplicationManager.getApplication().invokeLater(done)
    }
    // Modal tasks run on the calling thread with their callbacks right after; the IDE runs them
    // off the UI thread under a modal progress dialog.
    if (task is Task.Modal) work.run() else AppExecutorUtil.getAppExecutorService().execute(work)
  }

  fun <T, E : Exception> runProcessWithProgressSynchronously(process: ThrowableComputable<T, E>, title: String, canBeCanceled: Boolean, project: Project?): T {
    // No progress dialog here: the computation runs on the calling thread, and canBeCanceled and
    // project are ignored.
    current.set(ProgressIndicator())
    try { println("[progress] $title"); return process.compute() } finally { current.remove() }
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun checkCanceled() { instance.progressIndicator?.checkCanceled() }
  }
}
