package com.intellij.liquibase.orm.config

/**
 * Naming template for primary-key constraints: the generator builds the name from [prefix] and
 * the table name, then appends "_" + [postfix] when it is set.
 */
data class PkConstraintName(var prefix: String = "PK_", var postfix: String? = null)
