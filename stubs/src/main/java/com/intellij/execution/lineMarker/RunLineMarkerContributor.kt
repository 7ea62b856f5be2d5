// Stand-in for the IDE host (platform): contributes run gutter icons (registered as <runLineMarkerContributor language=...>)
package com.intellij.execution.lineMarker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
  abstract fun getInfo(element: PsiElement): Info?
  class Info(val icon: Icon?, val actions: Array<AnAction>, val tooltipProvider: ((PsiElement) -> String)?)
}
