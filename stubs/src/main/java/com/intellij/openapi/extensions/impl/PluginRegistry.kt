// Stand-in for the IDE host (platform): reads every META-INF/plugin.xml on the class path (extension points, extensions, actions)
package com.intellij.openapi.extensions.impl

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginRegistry {
  class Ext(val name: String, val tag: String, val attrs: Map<String, String>, val loader: ClassLoader) {
    val className: String? get() = listOf("implementation", "implementationClass", "instance", "serviceImplementation").firstNotNullOfOrNull { attrs[it] }
  }
  class ActionDecl(val id: String, val className: String?, val text: String?, val description: String?, val isGroup: Boolean,
                   val popup: Boolean, val children: List<String>, val addToGroups: List<String>, val loader: ClassLoader)

  val extensionPoints = LinkedHashMap<String, String>()
  private val exts = ArrayList<Ext>()
  val actions = LinkedHashMap<String, ActionDecl>()
  @Volatile private var loaded = false

  @JvmStatic fun loader(): ClassLoader = Thread.currentThread().contextClassLoader ?: PluginRegistry::class.java.classLoader

  @Synchronized fun ensureLoaded() {
    if (loaded) return
    loaded = true
    val cl = loader()
    // Only each plugin.xml file itself is read; unlike the platform, neither xi:include nor the
    // config files named by depends are followed, so declarations made there are never seen.
    for (url in cl.getResources("META-INF/plugin.xml")) {
      val doc = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val pluginId = doc.kids("id").firstOrNull()?.textContent?.trim() ?: ""
      doc.kids("extensionPoints").flatMap { it.kids("extensionPoint") }.forEach {
        val n = it.getAttribute("qualifiedName").ifEmpty { pluginId + "." + it.getAttribute("name") }
        extensionPoints[n] = it.getAttribute("interface").ifEmpty { it.getAttribute("beanClass") }
      }
      doc.kids("extensions").forEach { e ->
        val ns = e.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
        e.kids(null).forEach { x ->
          val attrs = (0 until x.attributes.length).associate { x.attributes.item(it).nodeName to x.attributes.item(it).nodeValue }
          exts.add(Ext("$ns.${x.tagName}", x.tagName, attrs, cl))
        }
      }
      doc.kids("actions").forEach { readActions(it, null, cl) }
    }
  }

  private fun readActions(parent: Element, group: MutableList<String>?, cl: ClassLoader) {
    for (x in parent.kids(null)) {
      val id = x.getAttribute("id").ifEmpty { x.getAttribute("ref") }
      val adds = x.kids("add-to-group").map { it.getAttribute("group-id") }
      // A separator inside a group falls to the else branch and is dropped, while the platform
      // puts a separator into the group.
      when (x.tagName) {
        "action" -> actions[id] = ActionDecl(id, x.getAttribute("class"), x.getAttribute("text").ifEmpty { null }, x.getAttribute("description").ifEmpty { null }, false, false, emptyList(), adds, cl)
        "group" -> {
          val kids = ArrayList<String>()
          readActions(x, kids, cl)
          actions[id] = ActionDecl(id, x.getAttribute("class").ifEmpty { null }, x.getAttribute("text").ifEmpty { null }, null, true, x.getAttribute("popup") == "true", kids, adds, cl)
        }
        "reference" -> {}
        else -> continue
      }
      group?.add(id)
    }
  }

  private fun Element.kids(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  @JvmStatic fun extensions(name: String): List<Ext> { ensureLoaded(); return synchronized(this) { exts.filter { it.name == name } } }


  /** Kotlin object INSTANCE, else ctor(owner) (owner: the project or module), else no-arg ctor. */
  @JvmStatic fun <T> instantiate(cls: Class<T>, owner: Any?): T {
    try { @Suppress("UNCHECKED_CAST") return cls.getField("INSTANCE").get(null) as T } catch (_: ReflectiveOperationException) {}
    if (owner != null) cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(owner) }?.let {
      it.isAccessible = true; @Suppress("UNCHECKED_CAST") return it.newInstance(owner) as T
    }
    val c = cls.getDeclaredConstructor()
    c.isAccessible = true
    return c.newInstance()
  }
}
