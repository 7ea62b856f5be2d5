// Stand-in for the IDE host (JPA model): the JPA model's dialog base, a DialogWrapper that keeps its project
package com.intellij.jpa.jpb.model.ui.dialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper

abstract class HDialogWrapper(val project: Project) : DialogWrapper(project)
