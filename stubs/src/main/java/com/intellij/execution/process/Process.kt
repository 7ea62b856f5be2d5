// Stand-in for the IDE host (platform): process handlers; OSProcessHandler pumps a real process's output to this stdout/stderr and reports its exit code
package com.intellij.execution.process

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ProcessEvent @JvmOverloads constructor(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0) {
}

object ProcessOutputTypes {
  @JvmField val STDOUT = Key<Any>("stdout")
  @JvmField val STDERR = Key<Any>("stderr")
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  @Volatile var exitCode: Int? = null; private set
  val isProcessTerminated: Boolean get() = terminated.count == 0L

  fun addProcessListener(listener: ProcessListener) { listeners.add(listener) }
  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }
  fun notifyTextAvailable(text: String, type: Key<*>) { listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), type) } }
  protected fun notifyProcessTerminated(code: Int) {
    exitCode = code
    try { listeners.forEach { it.processTerminated(ProcessEvent(this, null, code)) } } finally { terminated.countDown() }
  }
  fun waitFor(): Boolean { terminated.await(); return true }
  fun waitFor(timeoutMs: Long): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)
  abstract fun destroyProcess()
}

open class OSProcessHandler(val process: Process, val commandLine: String, private val charset: Charset = Charsets.UTF_8) : ProcessHandler() {
  /**
   * Unlike the platform's handler, this echoes each output line to this JVM's stdout or stderr and
   * prints the exit-code line itself; the platform leaves output to listeners and the console.
   */
  override fun startNotify() {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    app.begin()
    super.startNotify()
    val out = pump(process.inputStream, ProcessOutputTypes.STDOUT)
    val err = pump(process.errorStream, ProcessOutputTypes.STDERR)
    Thread({
      try {
        val code = process.waitFor(); out.join(); err.join()
        println("\nProcess finished with exit code $code")
        notifyProcessTerminated(code)
      } finally { app.done() }
    }, "process waiter").apply { isDaemon = true }.start()
  }
  private fun pump(stream: InputStream, type: Key<*>) = Thread({
    stream.bufferedReader(charset).forEachLine { line ->
      if (type === ProcessOutputTypes.STDERR) System.err.println(line) else println(line)
      notifyTextAvailable(line + "\n", type)
    }
  }, "process output").apply { isDaemon = true; start() }
  override fun destroyProcess() { process.destroy() }
}
