// Stand-in for the IDE host (platform): XML and Java file types
package com.intellij.ide.highlighter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class XmlFileType private constructor() : LanguageFileType(Language.findOrCreate("XML"), "XML", "xml") {
  companion object { @JvmField val INSTANCE = XmlFileType() }
}

class JavaFileType private constructor() : LanguageFileType(Language.findOrCreate("JAVA"), "JAVA", "java") {
  companion object { @JvmField val INSTANCE = JavaFileType() }
}
