/*
 * Marks each changeset element in a Liquibase changelog with a status icon in the gutter. If a
 * stored startup exception for the file matches the changeset by id, or its line falls inside the
 * element, an error icon carries the exception text. Clicking that icon shows the text in a
 * balloon. Otherwise the changeset's recorded history state picks a green check, a plain error
 * icon, or no marker.
 */
package com.intellij.liquibase.orm.linemarker

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.icons.AllIcons
import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.core.exception.LiquibaseStartExceptionsHolder
import com.intellij.liquibase.core.extension.LiquibaseSearcher
import com.intellij.liquibase.core.history.LiquibaseHistoryStateService
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Function

internal class LiquibaseStatusLineMarkerProvider : LineMarkerProvider {
  override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? {
    val file = element.containingFile ?: return null
    if (!LiquibaseConstant.isLiquibaseChangeLog(file)) return null

    val changeSetId = LiquibaseSearcher.EP_NAME.computeSafeIfAny { it.getChangeSetElementId(element) } ?: return null

    val project = element.project

    val exceptionsHolder = LiquibaseStartExceptionsHolder.getInstance(project)
    // A matching startup exception takes precedence over the history state.
    exceptionsHolder.getExceptionForFile(file)?.let { exceptionInfo ->
      if (exceptionInfo.changeSetId != null) {
        // When the exception carries a different changeset id, the line check below still runs.
        if (changeSetId == exceptionInfo.changeSetId) {
          return LiquibaseErrorLineMarkerInfo(
            element.firstChild ?: element,
            exceptionInfo.exceptionText,
          )
        }
      }
      // The exception line is compared as 1-based, because includesLine adds 1 to the document's
      // 0-based line numbers.
      exceptionInfo.line?.let { exceptionLine ->
        val document = file.fileDocument
        val exceptionLineElement = if (element.includesLine(document, exceptionLine)) {
          // The icon goes on the deepest non-blank child on that line, so it appears on the
          // failing line rather than at the changeset's start.
          element.findFirstChildOnLine(document, exceptionLine)
        } else {
          null
        }
        if (exceptionLineElement != null) {
          return LiquibaseErrorLineMarkerInfo(
            exceptionLineElement,
            exceptionInfo.exceptionText,
          )
        }
      }
    }

    // This is reached when there is no exception or it does not match this element. A state that
    // is neither success nor failure yields no marker.
    val historyStateService = LiquibaseHistoryStateService.getInstance(project)
    val state = historyStateService.getChangeSetState(changeSetId)
    return when {
      state.isSuccess -> LiquibaseSuccessLineMarkerInfo(element.firstChild ?: element)
      state.isFailure -> LiquibaseErrorLineMarkerInfo(element.firstChild ?: element)
      else -> null
    }
  }

  private fun PsiElement.includesLine(document: Document, line: Int): Boolean {
    val min = document.getLineNumber(this.textRange.startOffset).plus(1)
    val max = document.getLineNumber(this.textRange.endOffset.minus(1).coerceAtLeast(this.textRange.startOffset)).plus(1)
    return min <= line && line <= max
  }

  /**
   * The search is depth-first and skips blank children. It returns the deepest descendant of the
   * first child that covers the line, or null if no child covers it.
   */
  private fun PsiElement.findFirstChildOnLine(document: Document, line: Int): PsiElement? {
    return this.children
      .firstNotNullOfOrNull { element ->
        if (element.text?.isBlank() == true) null
        else {
          if (element.includesLine(document, line)) {
            element.findFirstChildOnLine(document, line) ?: element
          }
          else null
        }
      }
  }

  /**
   * The tooltip is always the fixed executedStatus text, and the icon has no click handler.
   */
  private class LiquibaseSuccessLineMarkerInfo(element: PsiElement) : LineMarkerInfo<PsiElement>(
    element,
    element.textRange,
    AllIcons.General.GreenCheckmark,
    null,
    { executedStatus },
    null,
    GutterIconRenderer.Alignment.RIGHT
  )

  /**
   * Without a message there is no tooltip and no click handler. With a message, both show it, and
   * the balloon opens to the right of the click point.
   */
  private class LiquibaseErrorLineMarkerInfo(
    element: PsiElement,
    @NlsSafe errorMessage: String? = null,
  ) : LineMarkerInfo<PsiElement>(
    element,
    element.textRange,
    AllIcons.General.Error,
    null,
    errorMessage?.let { message -> Function<PsiElement, String> { message } },
    if (errorMessage == null) null else GutterIconNavigationHandler<PsiElement> { mouseEvent, _ ->
      JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
        errorMessage,
        MessageType.ERROR,
        null)
        .setHideOnClickOutside(true)
        .setHideOnKeyOutside(true)
        .createBalloon()
        .show(RelativePoint(mouseEvent), Balloon.Position.atRight)
    },
    GutterIconRenderer.Alignment.RIGHT
  )
}

@NlsSafe
internal val executedStatus = "Executed"
