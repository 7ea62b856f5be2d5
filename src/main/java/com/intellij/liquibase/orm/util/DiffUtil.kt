/*
 * Helpers that decide whether a diff applies to an ORM framework and database type, and map an IDE
 * Dbms onto the model's DbType.
 */
package com.intellij.liquibase.orm.util

import com.intellij.database.Dbms
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.orm.model.OrmFramework

/**
 * COMMON_RELATIONAL is rejected even when the framework lists it as supported.
 */
fun isDiffSupported(ormFramework: OrmFramework, dbType: DbType): Boolean =
  dbType != DbType.COMMON_RELATIONAL && ormFramework.supportedDbTypes.contains(dbType)

/**
 * MSSQL, MSSQL_LOCALDB and AZURE all become MSSQL, and any unlisted Dbms yields UNKNOWN.
 */
fun dbmsToDbType(dbms: Dbms): DbType = when {
  dbms.`in`(Dbms.DB2_LIKE) -> DbType.DB2
  dbms == Dbms.H2 -> DbType.H2
  dbms == Dbms.HSQL -> DbType.HSQL
  dbms == Dbms.POSTGRES -> DbType.POSTGRES
  dbms == Dbms.MYSQL -> DbType.MYSQL
  dbms == Dbms.MSSQL || dbms == Dbms.MSSQL_LOCALDB || dbms == Dbms.AZURE -> DbType.MSSQL
  dbms == Dbms.MARIA -> DbType.MARIA
  dbms == Dbms.ORACLE -> DbType.ORACLE
  else -> DbType.UNKNOWN
}
