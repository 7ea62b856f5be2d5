// Stand-in for the IDE host (Liquibase core plug-in): finds the changelog root and the changesets among the PSI elements of a changelog file
package com.intellij.liquibase.core.extension

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

abstract class LiquibaseSearcher {
  abstract fun accepts(file: PsiFile): Boolean
  abstract fun isChangelogRootElement(element: PsiElement): Boolean

  abstract fun getChangeSetElementId(element: PsiElement): String?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<LiquibaseSearcher> = object : ExtensionPointName<LiquibaseSearcher>("com.intellij.liquibase.core.searcher") {
      override fun getExtensionList(): List<LiquibaseSearcher> = listOf(XmlLiquibaseSearcher) + super.getExtensionList()
    }

    @JvmStatic fun getInstance(element: PsiElement): LiquibaseSearcher? =
      element.containingFile?.let { f -> EP_NAME.extensionList.firstOrNull { it.accepts(f) } }
  }
}

private object XmlLiquibaseSearcher : LiquibaseSearcher() {
  override fun accepts(file: PsiFile) = file is XmlFile

  override fun isChangelogRootElement(element: PsiElement) =
    element is XmlTag && element.localName == "databaseChangeLog" && element.parentTag == null

  override fun getChangeSetElementId(element: PsiElement): String? {
    if (element !is XmlTag || element.localName != "changeSet" || element.parentTag?.let { isChangelogRootElement(it) } != true) return null
    val path = element.containingFile?.virtualFile?.path ?: return null
    return "$path::${element.getAttributeValue("id")}::${element.getAttributeValue("author")}"
  }
}
