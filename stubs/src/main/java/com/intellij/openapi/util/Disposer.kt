// Stand-in for the IDE host (platform): parent/child disposal tree
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * Register accepts an already disposed parent, where the platform's Disposer throws instead.
 */
object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = Disposable { }
  @JvmStatic @Synchronized fun register(parent: Disposable, child: Disposable) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  @JvmStatic @Synchronized fun isDisposed(d: Disposable): Boolean = d in disposed
  @JvmStatic fun dispose(d: Disposable) {
    val kids = synchronized(this) { if (!disposed.add(d)) return; children.remove(d).orEmpty() }
    kids.asReversed().forEach { dispose(it) }
    d.dispose()
  }
}
