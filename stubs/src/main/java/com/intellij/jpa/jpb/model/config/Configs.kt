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

class DdlActionProjectState {
  var ddlActionDbTypeId: String? = null
}

class JpaBuddyIdeaProjectConfig : PersistentStateComponent<DdlActionProjectState> {
  private var myState = DdlActionProjectState()

  var ddlActionDbTypeId: String?
    get() = myState.ddlActionDbTypeId
    set(value) { myState.ddlActionDbTypeId = value }

  override fun getState(): DdlActionProjectState = myState

  override fun loadState(state: DdlActionProjectState) {
    myState = state
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JpaBuddyIdeaProjectConfig = project.getService(JpaBuddyIdeaProjectConfig::class.java)
  }
}
