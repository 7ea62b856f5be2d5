package com.intellij.liquibase.orm.gui

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.vfs.VirtualFile

/** Which entities a diff compares: all of the unit, or the files of the entities the user picked. */
enum class DiffScope(private val messageKey: String) {
  AllPlaces("diff.scope.all"),
  SelectedEntities("diff.scope.selected");

  var customScopeFiles: List<VirtualFile> = emptyList()

  val presentableName: String get() = LiquibaseResourceBundle.message(messageKey)

  override fun toString(): String = presentableName
}
