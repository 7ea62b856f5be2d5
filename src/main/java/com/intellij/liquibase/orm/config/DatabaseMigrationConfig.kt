/*
 * Keeps one state object, replaced whole by loadState and handed out as is by getState. Callers
 * change settings by mutating that object.
 */
package com.intellij.liquibase.orm.config

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project

/**
 * Project service holding the Liquibase generation settings (see [DatabaseMigrationState]).
 */
class DatabaseMigrationConfig : PersistentStateComponent<DatabaseMigrationState> {
  /**
   * Holds defaults until the platform loads stored state.
   */
  private var myState = DatabaseMigrationState()

  override fun getState(): DatabaseMigrationState = myState

  override fun loadState(state: DatabaseMigrationState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DatabaseMigrationConfig = project.getService(DatabaseMigrationConfig::class.java)
  }
}
