// Stand-in for the IDE host (JPA model): a project-level parent for disposables, disposed with the project
package com.intellij.jpa.jpb.model.core

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

class ParentDisposable(project: Project) : Disposable {
  init {
    Disposer.register(project, this)
  }

  override fun dispose() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): Disposable = project.getService(ParentDisposable::class.java)
  }
}
