// Stand-in for the IDE host (platform): indexing state; the stand-in never indexes, so it is always smart
package com.intellij.openapi.project

class DumbService(private val project: Project) {
  val isDumb: Boolean get() = false
  fun runWhenSmart(r: Runnable) = r.run()
  companion object {
    @JvmStatic fun isDumb(project: Project): Boolean = false
    @JvmStatic fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
  }
}
