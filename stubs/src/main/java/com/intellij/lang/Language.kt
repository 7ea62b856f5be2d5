// Stand-in for the IDE host (platform): a language by id (XML, Properties, JAVA, TEXT)
package com.intellij.lang

open class Language protected constructor(val id: String) {
  fun getID(): String = id
  override fun toString() = "Language: $id"
  companion object {
    private val all = LinkedHashMap<String, Language>()
    @JvmField val ANY = findOrCreate("")
    @JvmStatic @Synchronized fun findLanguageByID(id: String?): Language? = all[id]
    @JvmStatic @Synchronized fun findOrCreate(id: String): Language = all.getOrPut(id) { Language(id) }
  }
}
