/*
 * Gives a preview tree five fixed child actions: one per danger level, then expand all and
 * collapse all. The array is built once and returned by every getChildren call.
 */
package com.intellij.liquibase.orm.action.group

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.gui.ChangeLogTree
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** "Show other actions" of the preview toolbar: select change sets by danger level, expand or collapse all. */
class OtherActionsGroup(private val tree: ChangeLogTree, text: String) : ActionGroup(text, true) {

  /**
   * Expand all re-reads rowCount on each pass, so rows inserted by an expansion are expanded in
   * turn; collapse all goes bottom up, so a collapse never shifts rows it has yet to visit.
   */
  private val actions: Array<AnAction> =
    LiquibaseChange.DangerLevel.entries.map { level ->
      action(LiquibaseResourceBundle.message("select.changes.by.danger.level", level.name.lowercase())) {
        // Cleared first, so the chosen level replaces the selection instead of adding to it.
        tree.clearSelection()
        tree.selectChangesByDangerLevel(level)
      }
    }.toTypedArray() + arrayOf(
      action(LiquibaseResourceBundle.message("expand.all")) { var row = 0; while (row < tree.rowCount) tree.expandRow(row++) },
      action(LiquibaseResourceBundle.message("collapse.all")) { for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row) }
    )

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions

  private fun action(text: String, perform: () -> Unit): AnAction = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = perform()
  }
}
