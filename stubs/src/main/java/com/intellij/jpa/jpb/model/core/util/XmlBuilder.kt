// Stand-in for the IDE host (JPA model): builds an XML tag as text and turns it into a (non-physical) XmlTag
package com.intellij.jpa.jpb.model.core.util

import com.intellij.openapi.project.Project
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.xml.XmlTag

class XmlBuilder private constructor(private val name: String) {
  private val attributes = LinkedHashMap<String, String>()
  private val children = mutableListOf<XmlBuilder>()

  fun attribute(name: String, value: String): XmlBuilder = apply { attributes[name] = value }

  fun subTag(name: String): XmlBuilder = apply { children += XmlBuilder(name) }

  fun subTag(name: String, vararg attributes: Pair<String, String?>): XmlBuilder = apply { children += tag(name, *attributes) }

  fun subTag(name: String, init: XmlBuilder.() -> Unit): XmlBuilder = apply { children += tag(name, init) }

  fun toXml(): String {
    val attrs = attributes.entries.joinToString("") { (k, v) -> " $k=\"${escape(v)}\"" }
    return if (children.isEmpty()) "<$name$attrs/>" else "<$name$attrs>" + children.joinToString("") { it.toXml() } + "</$name>"
  }

  fun build(project: Project): XmlTag = XmlElementFactory.getInstance(project).createTagFromText(toXml())

  override fun toString() = toXml()

  companion object {
    @JvmStatic
    fun tag(name: String): XmlBuilder = XmlBuilder(name)

    @JvmStatic
    fun tag(name: String, init: XmlBuilder.() -> Unit): XmlBuilder = XmlBuilder(name).apply(init)

    @JvmStatic
    fun tag(name: String, vararg attributes: Pair<String, String?>): XmlBuilder =
      XmlBuilder(name).apply { attributes.forEach { (k, v) -> if (v != null) attribute(k, v) } }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
  }
}
