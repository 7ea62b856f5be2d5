package com.intellij.liquibase.orm.config

/**
 * A change excluded from diff generation: the change tag and the table, column, constraint or
 * index name it acts on.
 */
data class LiquibaseChangeIdentifier(var tagName: String = "", var idName: String = "")
