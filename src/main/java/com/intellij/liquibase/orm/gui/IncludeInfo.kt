package com.intellij.liquibase.orm.gui

import com.intellij.psi.PsiFile

/** Include `file` (or, with includeAsFolder, its folder) from the changelog `includeChangeLogFile`. */
data class IncludeInfo(
  val includeChangeLogFile: PsiFile,
  val file: PsiFile,
  val includeContext: String?,
  val includeAsFolder: Boolean
)
