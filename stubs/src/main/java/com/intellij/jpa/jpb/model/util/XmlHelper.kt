// Stand-in for the IDE host (JPA model): re-indents XML text (one tag per line, 4 spaces per level, short text kept inline)
package com.intellij.jpa.jpb.model.util

import com.intellij.openapi.project.Project

object XmlHelper {
  private val TOKEN = Regex("""<!--.*?-->|<!\[CDATA\[.*?]]>|<[^>]+>|[^<]+""", RegexOption.DOT_MATCHES_ALL)

  @JvmStatic
  fun reformatXmlSource(project: Project, source: String): String {
    val tokens = TOKEN.findAll(source).map { it.value }.filter { it.isNotBlank() }.toList()
    val out = StringBuilder()
    var depth = 0
    var i = 0
    while (i < tokens.size) {
      val t = tokens[i].trim()
      val closing = t.startsWith("</")
      val opening = t.startsWith("<") && !closing && !t.endsWith("/>") && !t.startsWith("<?") && !t.startsWith("<!")
      if (closing) depth--
      if (out.isNotEmpty()) out.append('\n')
      out.append("    ".repeat(depth.coerceAtLeast(0))).append(t)
      if (opening && i + 2 < tokens.size && !tokens[i + 1].trimStart().startsWith("<") && tokens[i + 2].startsWith("</")) {
        out.append(tokens[i + 1].trim()).append(tokens[i + 2])
        i += 3
        continue
      }
      if (opening) depth++
      i++
    }
    return out.toString()
  }
}
