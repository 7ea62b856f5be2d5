// Stand-in for the IDE host (platform): the open projects
package com.intellij.openapi.project

import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
  private val open = CopyOnWriteArrayList<Project>()
  val openProjects: Array<Project> get() = open.toTypedArray()
  fun loadAndOpenProject(dir: Path): Project = ProjectImpl(dir).also { open.add(it) }
  /**
   * Always true here; the IDE returns false when closing is vetoed.
   */
  fun closeAndDispose(project: Project): Boolean { project.dispose(); return true }
  internal fun closed(project: Project) { open.remove(project) }
  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
