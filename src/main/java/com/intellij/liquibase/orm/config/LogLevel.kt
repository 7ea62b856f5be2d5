package com.intellij.liquibase.orm.config

/**
 * Log levels of the Liquibase command line (`--logLevel`); the constant name is the value passed.
 */
enum class LogLevel {
  OFF, SEVERE, WARNING, INFO, FINE
}
