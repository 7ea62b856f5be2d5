// Stand-in for the IDE host (Liquibase core plug-in): names of changelog items and the main changelog of a project
package com.intellij.liquibase.core

import com.intellij.liquibase.core.dom.DatabaseChangeLog
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlTag

fun getLiquibaseItemPresentableName(tag: XmlTag): String? = when (val n = tag.localName) {
  "changeSet" -> "Changeset ${tag.getAttributeValue("id")} (${tag.getAttributeValue("author")})"
  "databaseChangeLog" -> tag.containingFile?.name
  else -> if (!LiquibaseConstant.isKnownChange(n)) null
  else n.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase().replaceFirstChar { it.uppercase() }
}

fun isMainChangeLog(file: PsiFile): Boolean {
  val changeLog = DatabaseChangeLog.of(file) ?: return false
  val self = file.virtualFile ?: return false
  val base = ProjectUtil.guessProjectDir(file.project) ?: return true
  val psi = PsiManager.getInstance(file.project)
  return xmlFiles(base).filter { it != self }.mapNotNull { DatabaseChangeLog.of(psi.findFile(it)) }.none { other ->
    other.includedFiles.any { it.includedChangeLog.value == changeLog } ||
      other.includedDirectories.any { it.includedChangeLogs.value.orEmpty().contains(changeLog) }
  }
}

private val SKIPPED_DIRS = setOf(".idea", ".git", "lib", "target", "build", "out", "node_modules")

private fun xmlFiles(dir: VirtualFile): Sequence<VirtualFile> = dir.children.asSequence().flatMap {
  if (it.isDirectory) (if (it.name in SKIPPED_DIRS || it.name.startsWith("target")) emptySequence() else xmlFiles(it))
  else if (it.name.endsWith(".xml")) sequenceOf(it) else emptySequence()
}
