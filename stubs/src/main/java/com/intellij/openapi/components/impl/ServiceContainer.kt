// Stand-in for the IDE host (platform): creates services on demand, loads/saves PersistentStateComponent state with XMLDecoder/XMLEncoder
package com.intellij.openapi.components.impl

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.impl.PluginRegistry
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.nio.file.Files
import java.nio.file.Path

class ServiceContainer(private val owner: Any?, private val stateDir: Path?, private val level: String) {
  private val services = LinkedHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(cls: Class<T>): T {
    synchronized(this) { services[cls]?.let { return it as T } }
    val implName = PluginRegistry.extensions("com.intellij.$level" + "Service")
      .firstOrNull { it.attrs["serviceInterface"] == cls.name }?.className
    val impl = if (implName != null) Class.forName(implName, true, cls.classLoader) else cls
    val created = PluginRegistry.instantiate(impl, owner)
    synchronized(this) {
      services[cls]?.let { return it as T }
      services[cls] = created as Any
    }
    if (created is PersistentStateComponent<*>) load(created)
    return created as T
  }

  private fun file(c: Any): Path? = stateDir?.resolve(c.javaClass.simpleName + ".xml")

  @Suppress("UNCHECKED_CAST")
  private fun load(c: PersistentStateComponent<*>) {
    val f = file(c)
    if (f == null || !Files.isRegularFile(f)) { c.noStateLoaded(); return }
    try {
      // The state is read with java.beans XMLDecoder, not with the platform's XmlSerializer, so a
      // state file from the platform is not read as the same format.
      XMLDecoder(Files.newInputStream(f), null, null, c.javaClass.classLoader).use { (c as PersistentStateComponent<Any>).loadState(it.readObject()) }
    } catch (e: Exception) { LOG.warn("Cannot load $f", e) }
  }

  fun save() {
    val all = synchronized(this) { services.values.toList() }
    for (c in all) {
      if (c !is PersistentStateComponent<*>) continue
      val f = file(c) ?: continue
      val state = c.state ?: continue
      Files.createDirectories(f.parent)
      val old = Thread.currentThread().contextClassLoader
      Thread.currentThread().contextClassLoader = c.javaClass.classLoader
      try { XMLEncoder(Files.newOutputStream(f)).use { it.writeObject(state) } } finally { Thread.currentThread().contextClassLoader = old }
    }
  }

  fun all(): List<Any> = synchronized(this) { services.values.toList() }

  companion object { private val LOG = Logger.getInstance(ServiceContainer::class.java) }
}
