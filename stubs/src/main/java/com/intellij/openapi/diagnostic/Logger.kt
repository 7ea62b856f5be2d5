// Stand-in for the IDE host (platform): logger writing to stderr (debug only with -Didea.log.debug=true)
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.debug")
  private fun log(level: String, msg: String?, t: Throwable?) { System.err.println("[$level] $name: ${msg ?: ""}"); t?.printStackTrace() }
  @JvmOverloads fun debug(message: String?, t: Throwable? = null) { if (isDebugEnabled) log("DEBUG", message, t) }
  @JvmOverloads fun info(message: String?, t: Throwable? = null) = log("INFO", message, t)
  @JvmOverloads fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.message, t)
  /**
   * An error is only printed like a warning; in the platform an error also surfaces in the IDE's
   * error reporting.
   */
  @JvmOverloads fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)
  fun error(t: Throwable) = log("ERROR", t.message, t)
  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    @JvmStatic fun getInstance(name: String) = Logger(name)
  }
}
