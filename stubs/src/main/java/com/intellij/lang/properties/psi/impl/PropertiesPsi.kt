// Stand-in for the IDE host (platform): .properties PSI (entries with key, separator and value leaves; comments and blank lines kept)
package com.intellij.lang.properties.psi.impl

import com.intellij.lang.properties.IProperty
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.Property
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiFileImpl
import com.intellij.psi.impl.TreePsiElement

class PropertiesFileImpl(project: Project, vfile: VirtualFile, type: FileType) : PsiFileImpl(project, vfile, type), PropertiesFile {
  override fun parse(text: String) {
    var p = 0
    while (p < text.length) {
      var e = p
      while (e < text.length && text[e] != '\n') { if (text[e] == '\\' && e + 1 < text.length) e++; e++ }
      val line = text.substring(p, e)
      val body = line.trimStart()
      when {
        body.isEmpty() || body[0] == '#' || body[0] == '!' -> addKid(TreePsiElement(line))
        else -> addKid(PropertyImpl.parse(line))
      }
      if (e < text.length) addKid(TreePsiElement("\n"))
      p = e + 1
    }
  }
  override fun getProperties(): MutableList<IProperty> = kids.filterIsInstance<PropertyImpl>().toMutableList()
  override fun findPropertyByKey(key: String): IProperty? = properties.firstOrNull { it.key == key }
  override fun findPropertiesByKey(key: String): MutableList<IProperty> = properties.filter { it.key == key }.toMutableList()
  override fun getNamesMap(): MutableMap<String, String> = properties.associateTo(LinkedHashMap()) { it.key!! to (it.value ?: "") }
  override fun addProperty(key: String, value: String): IProperty {
    if (text.isNotEmpty() && !text.endsWith("\n")) addKid(TreePsiElement("\n"))
    val prop = addKid(PropertyImpl.parse(PropertyImpl.escape(key, true) + "=" + PropertyImpl.escape(value, false))) as PropertyImpl
    treeChanged()
    return prop
  }
  override fun getContainingFile(): PsiFile = this
}

class PropertyImpl : TreePsiElement(), Property {
  override fun newEmpty() = PropertyImpl()
  private fun part(i: Int) = kids[kids.size - 3 + i]
  override fun getKey(): String = unescape(part(0).text)
  override fun getName(): String = key
  override fun setName(name: String): PsiElement { part(0).leafText = escape(name, true); (root() as? PsiFileImpl)?.let { changedHere() }; return this }
  /**
   * The value comes back unescaped here, so getValue and getUnescapedValue return the same text.
   * In the IntelliJ Properties plug-in, getValue gives the value as written in the file, escapes
   * included, and only getUnescapedValue resolves them.
   */
  override fun getValue(): String = unescape(part(2).text)
  override fun getUnescapedValue(): String = value
  override fun setValue(value: String) { part(2).leafText = escape(value, false); changedHere() }
  private fun changedHere() = changed()
  override fun getPropertiesFile(): PropertiesFile? = containingFile as? PropertiesFile
  override fun getPsiElement(): PsiElement = this
  override fun toString() = "Property:$key"

  companion object {
    fun parse(line: String): PropertyImpl {
      val prop = PropertyImpl()
      var i = 0
      while (i < line.length && line[i].isWhitespace()) i++
      if (i > 0) prop.addKid(TreePsiElement(line.substring(0, i)))
      val ks = i
      while (i < line.length && line[i] !in "=: \t\u000c") { if (line[i] == '\\') i++; i++ }
      i = minOf(i, line.length)
      val ke = i
      while (i < line.length && line[i] in " \t\u000c") i++
      if (i < line.length && line[i] in "=:") i++
      while (i < line.length && line[i] in " \t\u000c") i++
      prop.addKid(TreePsiElement(line.substring(ks, ke)))
      prop.addKid(TreePsiElement(line.substring(ke, i)))
      prop.addKid(TreePsiElement(line.substring(i)))
      return prop
    }
    fun unescape(s: String): String = buildString {
      var i = 0
      while (i < s.length) {
        val c = s[i++]
        if (c != '\\' || i >= s.length) { append(c); continue }
        when (val n = s[i++]) {
          '\n' -> while (i < s.length && s[i].isWhitespace()) i++
          '\r' -> { if (i < s.length && s[i] == '\n') i++; while (i < s.length && s[i].isWhitespace()) i++ }
          't' -> append('\t'); 'n' -> append('\n'); 'r' -> append('\r'); 'f' -> append('\u000c')
          'u' -> if (i + 4 <= s.length) { append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
          else -> append(n)
        }
      }
    }
    fun escape(s: String, key: Boolean): String = buildString {
      s.forEachIndexed { idx, c ->
        when {
          c == '\\' -> append("\\\\"); c == '\n' -> append("\\n"); c == '\t' -> append("\\t")
          key && c in "=: #!" -> append('\\').append(c)
          !key && idx == 0 && c == ' ' -> append("\\ ")
          else -> append(c)
        }
      }
    }
  }
}
