// Stand-in for the IDE host (platform): message bus with topics; syncPublisher calls every subscriber
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
  override fun toString() = displayName
  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { bus.handlers.add(this to (topic to handler)) }
  override fun dispose() { bus.handlers.removeIf { it.first === this } }
}

class MessageBus {
  internal val handlers = CopyOnWriteArrayList<Pair<MessageBusConnection, Pair<Topic<*>, Any>>>()
  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, m, args ->
      when {
        m.declaringClass == Any::class.java -> when (m.name) { "equals" -> proxy === args?.get(0); "hashCode" -> System.identityHashCode(proxy); else -> topic.displayName }
        else -> {
          handlers.filter { it.second.first === topic }.forEach {
            try { m.invoke(it.second.second, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
          }
          null
        }
      }
    } as L
}
