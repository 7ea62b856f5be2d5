// Stand-in for the IDE host (platform): XML tags made from text (detached, not in a file)
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.impl.source.xml.XmlParser
import com.intellij.psi.xml.XmlTag

class XmlElementFactory(private val project: Project) {
  fun createTagFromText(text: CharSequence): XmlTag = XmlParser.tagFromText(project, text.toString())
  companion object {
    @JvmStatic fun getInstance(project: Project): XmlElementFactory = project.getService(XmlElementFactory::class.java)
  }
}
