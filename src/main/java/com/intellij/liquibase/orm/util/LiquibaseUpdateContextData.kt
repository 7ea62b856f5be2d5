/*
 * Carries the optional data source id, changelog file and project configs that drive
 * run-configuration lookup.
 */
package com.intellij.liquibase.orm.util

import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.psi.PsiFile

class LiquibaseUpdateContextData(
  val dataSourceId: String?,
  val changeLogFile: PsiFile?,
  val liquibaseProjectConfigs: LiquibaseProjectConfigs?
)
