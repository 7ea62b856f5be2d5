// Stand-in for the IDE host (platform): a scratch map passed along pattern matching
package com.intellij.util

class ProcessingContext {
  private val map = HashMap<Any, Any?>()
  fun get(key: Any): Any? = map[key]
  fun put(key: Any, value: Any?) { map[key] = value }
}
