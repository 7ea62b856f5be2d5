package com.intellij.liquibase.orm.config

import com.intellij.liquibase.orm.config.LiquibaseChange.DangerLevel
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag

/**
 * Project settings for generated changes: the enabled state and danger level of each change type,
 * and the changes excluded by tag and object name. The object is its own persisted state.
 */
class LiquibaseChangesConfig : PersistentStateComponent<LiquibaseChangesConfig> {
  var liquibaseChanges: MutableList<LiquibaseChange> = defaultChanges()
  var excludeChanges: MutableList<LiquibaseChangeIdentifier> = ArrayList()

  override fun getState(): LiquibaseChangesConfig = this

  override fun loadState(state: LiquibaseChangesConfig) {
    liquibaseChanges = state.liquibaseChanges
    excludeChanges = state.excludeChanges
  }

  fun findChangeByTagName(tagName: String): LiquibaseChange? = liquibaseChanges.firstOrNull { it.tagName == tagName }

  /**
   * A change is ignored when its type is disabled, or when an exclude entry has its tag name and
   * names (case-insensitively) one of the objects the change acts on.
   */
  fun isChangeIgnored(tag: XmlTag, change: LiquibaseChange?): Boolean {
    if (change != null && !change.enabled) return true
    val excludes = excludeChanges.filter { it.tagName == tag.localName && it.idName.isNotBlank() }
    if (excludes.isEmpty()) return false
    val names = OBJECT_NAME_ATTRIBUTES.mapNotNull { tag.getAttributeValue(it) } +
      tag.findSubTags("column").mapNotNull { it.getAttributeValue("name") }
    return excludes.any { exclude -> names.any { it.equals(exclude.idName.trim(), true) } }
  }

  companion object {
    private val OBJECT_NAME_ATTRIBUTES =
      listOf("tableName", "baseTableName", "columnName", "constraintName", "indexName", "sequenceName")

    @JvmStatic
    fun getInstance(project: Project): LiquibaseChangesConfig = project.getService(LiquibaseChangesConfig::class.java)

    /** The change types a diff generates, with the danger of running each on existing data. */
    fun defaultChanges(): MutableList<LiquibaseChange> = listOf(
      "addAutoIncrement" to DangerLevel.SAFE,
      "addColumn" to DangerLevel.SAFE,
      "addDefaultValue" to DangerLevel.SAFE,
      "addForeignKeyConstraint" to DangerLevel.SAFE,
      "addNotNullConstraint" to DangerLevel.CAUTION,
      "addPrimaryKey" to DangerLevel.CAUTION,
      "addUniqueConstraint" to DangerLevel.CAUTION,
      "createIndex" to DangerLevel.SAFE,
      "createSequence" to DangerLevel.SAFE,
      "createTable" to DangerLevel.SAFE,
      "dropColumn" to DangerLevel.DANGER,
      "dropForeignKeyConstraint" to DangerLevel.CAUTION,
      "dropIndex" to DangerLevel.CAUTION,
      "dropNotNullConstraint" to DangerLevel.CAUTION,
      "dropPrimaryKey" to DangerLevel.CAUTION,
      "dropSequence" to DangerLevel.DANGER,
      "dropTable" to DangerLevel.DANGER,
      "dropUniqueConstraint" to DangerLevel.CAUTION,
      "modifyDataType" to DangerLevel.DANGER,
    ).mapTo(ArrayList()) { (tag, level) -> LiquibaseChange(tag, level) }
  }
}
