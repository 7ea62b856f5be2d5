/*
 * Adds a run icon with the RunLiquibaseUpdate action to the root element of a changelog. This
 * happens only when the project supports Liquibase and the file is either a scratch file or the
 * main changelog in a project with the Liquibase library.
 */
package com.intellij.liquibase.orm.linemarker

import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.jpa.jpb.model.util.DiffHelper
import com.intellij.liquibase.core.extension.LiquibaseSearcher
import com.intellij.liquibase.core.isMainChangeLog
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseHelper
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.psi.PsiElement

internal class LiquibaseUpdateMarkerProvider : RunLineMarkerContributor() {

  override fun getInfo(element: PsiElement): Info? {
    val project = element.project
    val file = element.containingFile ?: return null
    if (!LiquibaseHelper.getInstance(project).isLiquibaseSupported(project, false)) return null
    val psiSearcher = LiquibaseSearcher.getInstance(element)
    // A missing searcher is treated the same as an element that is not the changelog root.
    if (psiSearcher?.isChangelogRootElement(element) != true) return null

    val hasLibrary = DiffHelper.hasLiquibaseLibrary(project)

    // Scratch files get the icon even without the library. Other files need both the library and
    // the main changelog.
    if (ScratchUtil.isScratch(file.virtualFile) || (hasLibrary && isMainChangeLog(file))) {
      val icon = AllIcons.Actions.Execute
      val action = ActionManager.getInstance().getAction("RunLiquibaseUpdate")
      return Info(icon, arrayOf(action)) {
        LiquibaseResourceBundle.message("action.RunLiquibaseUpdate.text")
      }
    }
    return null
  }
}
