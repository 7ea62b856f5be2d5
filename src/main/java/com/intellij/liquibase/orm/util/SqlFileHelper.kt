package com.intellij.liquibase.orm.util

import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.psi.PsiFile

object SqlFileHelper {
  /**
   * The database type of an SQL file that is a data source's console ("consoles/db/<data source
   * id>/<file>"), or null for any other file.
   */
  fun getDbType(psiFile: PsiFile): DbType? {
    val dir = psiFile.virtualFile?.parent ?: return null
    if (dir.parent?.name != "db" || dir.parent?.parent?.name != "consoles") return null
    val dataSource = DbPsiFacadeImpl.getInstance(psiFile.project).findDataSource(dir.name) ?: return null
    return dbmsToDbType(dataSource.dbms).takeIf { it != DbType.UNKNOWN }
  }
}
