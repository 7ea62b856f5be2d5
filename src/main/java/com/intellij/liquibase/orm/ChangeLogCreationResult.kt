package com.intellij.liquibase.orm

import com.intellij.liquibase.orm.gui.IncludeInfo
import com.intellij.psi.PsiFile

/**
 * The outcome of writing a changelog: the created or updated file, what was written, and the
 * include to add to a parent changelog.
 */
class ChangeLogCreationResult<T>(val file: PsiFile?, val content: T) {
  var includeInfo: IncludeInfo? = null
}
