// Stand-in for the IDE host (platform): HTML helpers for messages
package com.intellij.xml.util

object XmlStringUtil {
  @JvmStatic fun wrapInHtml(text: CharSequence): String = "<html>$text</html>"
  @JvmStatic fun escapeString(text: String?): String = convertToHtmlContent(text ?: "")
  @JvmStatic fun convertToHtmlContent(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
}
