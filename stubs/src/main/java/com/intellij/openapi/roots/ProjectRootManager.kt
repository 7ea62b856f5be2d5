// Stand-in for the IDE host (platform): project SDK (the JDK running the stand-in IDE)
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class ProjectRootManager(private val project: Project) {
  var projectSdk: Sdk? = Sdk.current()
  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}
