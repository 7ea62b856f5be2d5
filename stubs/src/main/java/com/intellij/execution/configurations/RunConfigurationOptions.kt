// Stand-in for the IDE host (platform): run configuration options: properties by delegate, kept in a map (saved as strings)
package com.intellij.execution.configurations

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class RunConfigurationOptions {
  /**
   * Values live in a plain map here, unlike the platform's BaseState, which keeps typed stored
   * properties.
   */
  val values: MutableMap<String, Any?> = LinkedHashMap()

  fun copyFrom(other: RunConfigurationOptions) { values.clear(); values.putAll(other.values) }

  fun string(defaultValue: String? = null): ReadWriteProperty<Any, String?> = object : ReadWriteProperty<Any, String?> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = if (property.name in values) values[property.name]?.toString() else defaultValue
    override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) { values[property.name] = value }
  }

  inline fun <reified E : Enum<E>> enum(defaultValue: E? = null): ReadWriteProperty<Any, E?> = enumOf(E::class.java, defaultValue)

  fun <E : Enum<E>> enumOf(cls: Class<E>, defaultValue: E?): ReadWriteProperty<Any, E?> = object : ReadWriteProperty<Any, E?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): E? = when (val v = values[property.name]) {
      null -> if (property.name in values) null else defaultValue
      is String -> java.lang.Enum.valueOf(cls, v)
      else -> cls.cast(v)
    }
    override fun setValue(thisRef: Any, property: KProperty<*>, value: E?) { values[property.name] = value }
  }
}

open class ModuleBasedConfigurationOptions : RunConfigurationOptions() {
  var module: String? by string()
}
