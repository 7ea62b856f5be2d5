package com.intellij.liquibase.orm.provider

import com.intellij.openapi.project.Project

/**
 * The logical model of the Liquibase root node in the JPA structure tree.
 */
class LiquibaseProjectRoot(val project: Project)
