// Stand-in for the IDE host (platform UI): the project's open editors (the stand-in host opens none unless told)
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class FileEditorManager(val project: Project) {
  open var selectedTextEditor: Editor? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
