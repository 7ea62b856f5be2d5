package com.intellij.liquibase.orm.config

/**
 * The user's settings for one database type: whether changelogs are generated for it, and its
 * Java-to-SQL type mapping overrides.
 */
data class DatabaseInfo(
  var dbmsId: String? = null,
  var mappingTypes: MutableList<MappingType> = ArrayList(),
  var enabled: Boolean = false,
) {
  val isEnabled: Boolean
    get() = enabled

  /** Nothing worth storing: not selected for generation and no mappings. */
  val isEmpty: Boolean
    get() = !enabled && mappingTypes.isEmpty()
}
