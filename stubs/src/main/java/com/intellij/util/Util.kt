// Stand-in for the IDE host (platform): small utilities (exceptions, navigation, lists)
package com.intellij.util

import com.intellij.psi.PsiElement
import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
  @JvmStatic fun getRootCause(t: Throwable): Throwable { var c = t; while (true) c = c.cause?.takeIf { it !== c } ?: return c }
  @JvmStatic fun getNonEmptyMessage(t: Throwable, defaultMessage: String): String = t.message?.takeIf { it.isNotBlank() } ?: defaultMessage
  @JvmStatic fun getThrowableText(t: Throwable): String = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}

object PsiNavigateUtil {
  /**
   * Only prints the path and one-based line; the platform's version opens the element in an
   * editor.
   */
  @JvmStatic fun navigate(element: PsiElement?) {
    val target = element?.navigationElement ?: return
    val file = target.containingFile
    val line = file?.fileDocument?.getLineNumber(target.textRange.startOffset)?.plus(1)
    println("[navigate] " + (file?.virtualFile?.path ?: target.toString()) + (line?.let { ":$it" } ?: ""))
  }
}

open class SmartList<E> : ArrayList<E> {
  constructor() : super()
  constructor(element: E) : super() { add(element) }
}
