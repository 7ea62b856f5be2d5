// Stand-in for the IDE host (platform): the file types the stand-in knows (XML, properties, Java, plain text) and the lookup by name
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class LanguageFileType(val language: Language, private val name: String, private val ext: String) : FileType {
  override fun getName() = name
  override fun getDefaultExtension() = ext
  override fun toString() = name
}

class PlainTextFileType private constructor() : LanguageFileType(Language.findOrCreate("TEXT"), "PLAIN_TEXT", "txt") {
  companion object { @JvmField val INSTANCE = PlainTextFileType() }
}

class FileTypeManager private constructor() {
  private val byExt = LinkedHashMap<String, FileType>()
  fun registerFileType(type: FileType, vararg extensions: String) = extensions.forEach { byExt[it.lowercase()] = type }
  /**
   * Unknown extensions give plain text here; the IDE returns UnknownFileType instead.
   */
  fun getFileTypeByExtension(ext: String): FileType = byExt[ext.lowercase()] ?: PlainTextFileType.INSTANCE
  fun getFileTypeByFileName(name: String): FileType = getFileTypeByExtension(name.substringAfterLast('.', ""))
  companion object {
    private val instance = FileTypeManager().apply {
      registerFileType(com.intellij.ide.highlighter.XmlFileType.INSTANCE, "xml", "xsd")
      registerFileType(com.intellij.lang.properties.PropertiesFileType.INSTANCE, "properties")
      registerFileType(com.intellij.ide.highlighter.JavaFileType.INSTANCE, "java")
    }
    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
