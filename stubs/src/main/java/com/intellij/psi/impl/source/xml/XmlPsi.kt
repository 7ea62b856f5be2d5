// Stand-in for the IDE host (platform): XML PSI built by a small tolerant parser; every character of the file is in one leaf, so offsets and line numbers are exact
package com.intellij.psi.impl.source.xml

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiFileImpl
import com.intellij.psi.impl.TreePsiElement
import com.intellij.psi.xml.*

class XmlFileImpl(project: Project, vfile: VirtualFile, type: FileType) : PsiFileImpl(project, vfile, type), XmlFile {
  // XML here comes from a small forgiving parser that keeps every character in token, text,
  // attribute and tag leaves, so the tree prints back the exact file; it reads no DTD or schema.
  override fun parse(text: String) { addKid(XmlParser(text).document()) }
  override fun getDocument(): XmlFile.XmlDocument? = kids.firstOrNull() as? XmlFile.XmlDocument
}

class XmlDocumentImpl : TreePsiElement(), XmlFile.XmlDocument {
  override fun newEmpty() = XmlDocumentImpl()
  override fun getRootTag(): XmlTag? = kids.firstOrNull { it is XmlTag } as XmlTag?
}

class XmlToken(text: String?, val kind: Kind) : TreePsiElement(text) {
  enum class Kind { TAG_START, START_END, EMPTY_END, END_TAG, OTHER }
  override fun newEmpty() = XmlToken(null, kind)
}

class XmlTextImpl(text: String? = null) : TreePsiElement(text) {
  override fun newEmpty() = XmlTextImpl()
}

class XmlAttributeValueImpl(text: String? = null) : TreePsiElement(text), XmlAttributeValue {
  override fun newEmpty() = XmlAttributeValueImpl()
  /**
   * Character and entity references are expanded here, where the platform's
   * XmlAttributeValue.getValue keeps them as written and only XmlAttribute.getDisplayValue expands
   * them.
   */
  override fun getValue(): String = XmlParser.decode(text.let { if (it.length >= 2 && it[0] in "\"'") it.drop(1).dropLast(1) else it })
}

class XmlAttributeImpl : TreePsiElement(), XmlAttribute {
  override fun newEmpty() = XmlAttributeImpl()
  override fun getName(): String = kids[0].text
  override fun setName(name: String): PsiElement { kids[0].leafText = name; changed(); return this }
  override fun getLocalName(): String = name.substringAfter(':')
  override fun getValueElement(): XmlAttributeValue? = kids.firstOrNull { it is XmlAttributeValue } as XmlAttributeValue?
  override fun getValue(): String? = valueElement?.value
  override fun setValue(value: String) { (valueElement as XmlAttributeValueImpl).leafText = "\"" + XmlParser.escape(value) + "\""; changed() }
  override fun getParent(): XmlTag? = parentNode as? XmlTag
  override fun toString() = "XmlAttribute:$name"
}

class XmlTagImpl : TreePsiElement(), XmlTag {
  override fun newEmpty() = XmlTagImpl()
  private fun at(kind: XmlToken.Kind) = kids.indexOfFirst { it is XmlToken && it.kind == kind }
  override fun getName(): String = kids[0].text.substring(1)
  override fun setName(name: String): PsiElement {
    kids[0].leafText = "<$name"; kids.getOrNull(at(XmlToken.Kind.END_TAG))?.leafText = "</$name>"; changed(); return this
  }
  override fun getLocalName(): String = name.substringAfter(':')
  override fun getNamespacePrefix(): String = name.substringBefore(':', "")
  override fun getNamespace(): String {
    val a = if (namespacePrefix.isEmpty()) "xmlns" else "xmlns:$namespacePrefix"
    return generateSequence(this as XmlTag) { it.parentTag }.firstNotNullOfOrNull { it.getAttributeValue(a) } ?: ""
  }
  override fun getAttributes(): Array<XmlAttribute> = kids.filterIsInstance<XmlAttribute>().toTypedArray()
  override fun getAttribute(qname: String): XmlAttribute? = attributes.firstOrNull { it.name == qname }
  override fun getAttributeValue(qname: String): String? = getAttribute(qname)?.value
  override fun setAttribute(qname: String, value: String?): XmlAttribute? {
    val old = getAttribute(qname) as XmlAttributeImpl?
    if (value == null) { old?.let { (it.prevSibling as? XmlToken)?.delete(); it.delete() }; return null }
    if (old != null) { old.setValue(value); return old }
    val i = at(XmlToken.Kind.START_END).takeIf { it >= 0 } ?: at(XmlToken.Kind.EMPTY_END)
    addKid(XmlToken(" ", XmlToken.Kind.OTHER), i)
    return (addKid(XmlParser.attribute(qname, value), i + 1) as XmlAttribute).also { changed() }
  }
  override fun getSubTags(): Array<XmlTag> = kids.filterIsInstance<XmlTag>().toTypedArray()
  override fun findSubTags(qname: String): Array<XmlTag> = subTags.filter { it.name == qname }.toTypedArray()
  override fun findFirstSubTag(qname: String): XmlTag? = findSubTags(qname).firstOrNull()
  override fun getParentTag(): XmlTag? = parentNode as? XmlTag
  override fun isEmpty() = at(XmlToken.Kind.EMPTY_END) >= 0

  private fun indentOf(e: TreePsiElement): String = e.prevSibling?.text?.takeIf { '\n' in it && it.isBlank() }?.substringAfterLast('\n') ?: ""
  override fun addSubTag(subTag: XmlTag, first: Boolean): XmlTag {
    at(XmlToken.Kind.EMPTY_END).takeIf { it >= 0 }?.let { kids[it] = XmlToken(">", XmlToken.Kind.START_END).also { t -> t.parentNode = this }; addKid(XmlToken("</$name>", XmlToken.Kind.END_TAG)) }
    val own = indentOf(this)
    val childIndent = subTags.firstOrNull()?.let { indentOf(it as TreePsiElement) } ?: "$own    "
    val copy = own(subTag)
    if (first) { val s = at(XmlToken.Kind.START_END) + 1; addKid(copy, s); addKid(XmlTextImpl("\n$childIndent"), s) }
    else {
      var end = at(XmlToken.Kind.END_TAG)
      val before = kids.getOrNull(end - 1)
      if (before is XmlTextImpl && before.text.isBlank() && '\n' in before.text) end-- else addKid(XmlTextImpl("\n$own"), end)
      addKid(copy, end); addKid(XmlTextImpl("\n$childIndent"), end)
    }
    changed()
    return copy as XmlTag
  }
  override fun add(element: PsiElement): PsiElement = if (element is XmlTag) addSubTag(element, false) else super.add(element)
  override fun delete() { (prevSibling as? XmlTextImpl)?.takeIf { it.text.isBlank() }?.delete(); super.delete() }
  override fun toString() = "XmlTag:$name"
}

class XmlParser(private val s: String) {
  private var p = 0
  private fun until(end: String): String { val e = s.indexOf(end, p).let { if (it < 0) s.length else it + end.length }; return s.substring(p, e).also { p = e } }
  private fun doctype(): String {
    var depth = 0; val start = p
    while (p < s.length) { val c = s[p++]; if (c == '[') depth++ else if (c == ']') depth-- else if (c == '>' && depth <= 0) break }
    return s.substring(start, p)
  }
  private fun text(): String { val start = p++; while (p < s.length && s[p] != '<') p++; return s.substring(start, p) }
  private fun ws(): String { val start = p; while (p < s.length && s[p].isWhitespace()) p++; return s.substring(start, p) }
  private fun name(): String { val start = p; while (p < s.length && !s[p].isWhitespace() && s[p] !in "=/>\"'<") p++; return s.substring(start, p) }
  private fun tagAhead() = s.startsWith("<", p) && p + 1 < s.length && (s[p + 1].isLetter() || s[p + 1] == '_' || s[p + 1] == ':')
  private fun other(into: TreePsiElement): Boolean {
    into.addKid(when {
      s.startsWith("<!--", p) || s.startsWith("<?", p) -> XmlToken(until(if (s[p + 1] == '!') "-->" else "?>"), XmlToken.Kind.OTHER)
      s.startsWith("<![CDATA[", p) -> XmlTextImpl(until("]]>"))
      s.startsWith("<!", p) -> XmlToken(doctype(), XmlToken.Kind.OTHER)
      tagAhead() -> tag()
      else -> XmlTextImpl(text())
    })
    return true
  }

  fun document(): XmlDocumentImpl = XmlDocumentImpl().also { d -> while (p < s.length) other(d) }

  private fun tag(): XmlTagImpl {
    val tag = XmlTagImpl()
    p++
    tag.addKid(XmlToken("<" + name(), XmlToken.Kind.TAG_START))
    while (true) {
      ws().takeIf { it.isNotEmpty() }?.let { tag.addKid(XmlToken(it, XmlToken.Kind.OTHER)) }
      if (p >= s.length) return tag
      if (s.startsWith("/>", p)) { p += 2; tag.addKid(XmlToken("/>", XmlToken.Kind.EMPTY_END)); return tag }
      if (s[p] == '>' || s[p] == '<') { tag.addKid(XmlToken(if (s[p] == '>') ">" else "", XmlToken.Kind.START_END)); if (s[p] == '>') p++; break }
      val an = name()
      if (an.isEmpty()) { tag.addKid(XmlToken(s[p++].toString(), XmlToken.Kind.OTHER)); continue }
      val attr = XmlAttributeImpl()
      attr.addKid(XmlToken(an, XmlToken.Kind.OTHER))
      val eq = p
      ws()
      if (p < s.length && s[p] == '=') {
        p++; ws()
        attr.addKid(XmlToken(s.substring(eq, p), XmlToken.Kind.OTHER))
        val q = s.getOrNull(p)
        if (q == '"' || q == '\'') { val e = s.indexOf(q, p + 1).let { if (it < 0) s.length - 1 else it }; attr.addKid(XmlAttributeValueImpl(s.substring(p, e + 1))); p = e + 1 }
        else attr.addKid(XmlAttributeValueImpl(name()))
      } else p = eq
      tag.addKid(attr)
    }
    val name = tag.name
    while (p < s.length) {
      if (!s.startsWith("</", p)) { other(tag); continue }
      val start = p
      p += 2; val n = name(); ws(); if (p < s.length && s[p] == '>') p++
      if (n == name || n.isEmpty()) tag.addKid(XmlToken(s.substring(start, p), XmlToken.Kind.END_TAG)) else p = start // a wrong end tag closes an outer tag
      return tag
    }
    return tag
  }

  companion object {
    fun tagFromText(project: Project, text: String): XmlTagImpl {
      val doc = XmlParser(text.trim()).document()
      // Text with no tag throws NoSuchElementException here, where the platform factory throws
      // IncorrectOperationException.
      val tag = doc.kids.first { it is XmlTagImpl } as XmlTagImpl
      doc.kids.remove(tag); tag.parentNode = null; tag.projectRef = project
      return tag
    }
    fun attribute(name: String, value: String) = XmlAttributeImpl().apply {
      addKid(XmlToken(name, XmlToken.Kind.OTHER)); addKid(XmlToken("=", XmlToken.Kind.OTHER)); addKid(XmlAttributeValueImpl("\"" + escape(value) + "\""))
    }
    fun escape(v: String): String = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    fun decode(v: String): String = if ('&' !in v) v else Regex("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);").replace(v) {
      val e = it.groupValues[1]
      when {
        e.startsWith("#x") -> String(Character.toChars(e.substring(2).toInt(16)))
        e.startsWith("#") -> String(Character.toChars(e.substring(1).toInt()))
        else -> mapOf("lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'")[e]!!
      }
    }
  }
}
