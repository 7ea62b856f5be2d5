package com.intellij.liquibase.orm.gui

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.project.Project

/**
 * Asks which database types changelogs are generated for, and stores the choice in the project's
 * migration settings on OK.
 */
class DbTypeSelectionDialog(project: Project) : AbstractDbTypeSelectionDialog(project) {
  init {
    title = LiquibaseResourceBundle.message("db.type.selection.title")
    init()
  }

  override fun descriptionText(): String = LiquibaseResourceBundle.message("db.type.selection.description")

  override fun doOKAction() {
    commit()
    super.doOKAction()
  }
}
