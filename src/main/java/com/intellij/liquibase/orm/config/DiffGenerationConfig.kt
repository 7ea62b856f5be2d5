package com.intellij.liquibase.orm.config

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project

/**
 * The user's own diff-generation choices for a project: changeset author and the directory last
 * chosen for new changelogs. The service is its own state bean.
 */
class DiffGenerationConfig : PersistentStateComponent<DiffGenerationConfig> {
  var liquibaseAuthor: String? = null
  var liquibaseDirectory: String? = null

  override fun getState(): DiffGenerationConfig = this

  override fun loadState(state: DiffGenerationConfig) {
    liquibaseAuthor = state.liquibaseAuthor
    liquibaseDirectory = state.liquibaseDirectory
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DiffGenerationConfig = project.getService(DiffGenerationConfig::class.java)

    /**
     * The author used when none is configured: the user running the IDE.
     */
    @JvmStatic
    fun getDefaultChangeSetAuthor(): String = System.getProperty("user.name")
  }
}
