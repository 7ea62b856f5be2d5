// Stand-in for the IDE host (platform): a DataContext over a map
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

/**
 * Builder lacks the platform's setParent, so a built context never has a parent.
 */
class SimpleDataContext private constructor(private val map: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = if (map.containsKey(dataId)) map[dataId] else parent?.getData(dataId)
  class Builder {
    private val map = HashMap<String, Any?>()
    fun <T> add(key: DataKey<T>, value: T?) = apply { map[key.name] = value }
    fun build(): DataContext = SimpleDataContext(map, null)
  }
  companion object {
    @JvmStatic fun builder() = Builder()
    @JvmStatic fun getSimpleContext(map: Map<String, Any?>, parent: DataContext?): DataContext = SimpleDataContext(map, parent)
  }
}
