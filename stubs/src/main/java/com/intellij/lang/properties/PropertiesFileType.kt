// Stand-in for the IDE host (platform): .properties file type
package com.intellij.lang.properties

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class PropertiesFileType private constructor() : LanguageFileType(Language.findOrCreate("Properties"), "Properties", "properties") {
  companion object { @JvmField val INSTANCE = PropertiesFileType() }
}
