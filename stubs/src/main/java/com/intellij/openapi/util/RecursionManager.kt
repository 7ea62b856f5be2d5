// Stand-in for the IDE host (platform): stops endless recursion on the same key (per thread)
package com.intellij.openapi.util

object RecursionManager {
  private val active = ThreadLocal.withInitial { HashSet<Any>() }
  @JvmStatic fun <T> doPreventingRecursion(key: Any, memoize: Boolean, computation: Computable<T>): T? {
    val set = active.get()
    if (!set.add(key)) return null
    try { return computation.compute() } finally { set.remove(key) }
  }
}
