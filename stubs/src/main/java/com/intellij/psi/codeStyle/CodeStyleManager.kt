// Stand-in for the IDE host (platform): reformat; for XML it re-indents tags by depth (4 spaces), other text is left as is
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.TreePsiElement
import com.intellij.psi.impl.source.xml.XmlTextImpl
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

class CodeStyleManager(private val project: Project) {
  fun reformat(element: PsiElement): PsiElement {
    val tag = (element as? XmlTag) ?: (element as? XmlFile)?.rootTag ?: return element
    var depth = 0
    var p = tag.parentTag
    while (p != null) { depth++; p = p.parentTag }
    indent(tag, depth)
    (tag as TreePsiElement).add(XmlTextImpl("")).delete() // marks the file changed
    return element
  }
  private fun indent(tag: XmlTag, depth: Int) {
    val kids = tag.children
    kids.forEachIndexed { i, k ->
      if (k is XmlTextImpl && k.text.isBlank() && '\n' in k.text) {
        val closing = i == kids.lastIndex - 1
        k.leafText = "\n" + "    ".repeat(if (closing) depth else depth + 1)
      }
    }
    tag.subTags.forEach { indent(it, depth + 1) }
  }
  companion object {
    @JvmStatic fun getInstance(project: Project): CodeStyleManager = project.getService(CodeStyleManager::class.java)
  }
}
