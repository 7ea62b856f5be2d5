// Stand-in for the IDE host (JPA model): project settings of the JPA model (Envers options, last chosen DDL database)
package com.intellij.jpa.jpb.model.config

import com.intellij.jpa.jpb.model.model.audit.EnversProperties
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project

class HibernateEnversState : EnversProperties() {
  var useSpringProperties: Boolean = false
}

class HibernateEnversConfig : PersistentStateComponent<HibernateEnversState> {
  private var myState = HibernateEnversState()

  override fun getState(): HibernateEnversState = myState

  override fun loadState(state: HibernateEnversState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): HibernateEnversConfig = project.getService(HibernateEnversConfig::class.java)
  }
}

class JpaBuddyIdeaProjectState {
  var ddlActionDbTypeId: String? = null
}

class JpaBuddyIdeaProjectConfig : PersistentStateComponent<JpaBuddyIdeaProjectState> {
  private var myState = JpaBuddyIdeaProjectState()

  var ddlActionDbTypeId: String?
    get() = myState.ddlActionDbTypeId
    set(value) { myState.ddlActionDbTypeId = value }

  override fun getState(): JpaBuddyIdeaProjectState = myState

  override fun loadState(state: JpaBuddyIdeaProjectState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JpaBuddyIdeaProjectConfig = project.getService(JpaBuddyIdeaProjectConfig::class.java)
  }
}
