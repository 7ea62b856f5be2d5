package com.intellij.liquibase.orm.action

import com.intellij.jpa.jpb.model.util.DiffHelper
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/**
 * Base of the plug-in's Liquibase actions: update and actionPerformed resolve the project and hand
 * on to the hooks below. Without a project the action is hidden and does nothing.
 */
abstract class LiquibaseAction : AnAction() {
  final override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    customUpdate(e, project)
    // The common check runs only on what the action itself left visible.
    if (e.presentation.isEnabledAndVisible) {
      liquibaseActionUpdate(e, project)
    }
  }

  final override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    doActionPerformed(e, project)
  }

  open fun customUpdate(e: AnActionEvent, project: Project) {}

  /**
   * By default an action that runs Liquibase is disabled while the project has no Liquibase library.
   */
  open fun liquibaseActionUpdate(e: AnActionEvent, project: Project) {
    e.presentation.isEnabled = DiffHelper.hasLiquibaseLibrary(project)
  }

  abstract fun doActionPerformed(e: AnActionEvent, project: Project)

  protected fun isActionInPlace(e: AnActionEvent, place: String): Boolean = e.place == place
}
