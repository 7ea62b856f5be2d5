// Stand-in for the IDE host (JPA model): Hibernate's physical naming of tables/columns/schemas, chosen by the Spring property
package com.intellij.jpa.jpb.model.liquibase.ns

import com.intellij.jpa.jpb.model.backend.props.SpringPropertiesConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class PhysicalNamingStrategy(val className: String, private val snakeCase: Boolean) {
  fun toTableName(name: String): String = physical(name)
  fun toColumnName(name: String): String = physical(name)
  fun toSchemaName(name: String): String = physical(name)
  fun toSequenceName(name: String): String = physical(name)

  fun compareSchema(a: String, b: String): Boolean = toSchemaName(a).equals(toSchemaName(b), true)

  fun compareLogicalWithPhysicalTableNames(logical: String, physical: String): Boolean =
    logical.equals(physical, true) || toTableName(logical).equals(physical, true)

  /**
   * Splits before any capital after a lowercase letter or digit, so userID becomes user_id;
   * Hibernate's CamelCaseToUnderscoresNamingStrategy also needs a lowercase letter after the
   * capital, giving userid.
   */
  private fun physical(name: String): String =
    if (!snakeCase || name.startsWith("\"") || name.startsWith("`")) name
    else name.replace('.', '_').replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()

  override fun toString() = className

  companion object {
    const val STANDARD = "org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl"
    const val SPRING = "org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy"
    private const val PROPERTY = "spring.jpa.hibernate.naming.physical-strategy"

    @JvmStatic
    fun getDefaultNamingStrategy(project: Project): String =
      if (SpringPropertiesConfiguration.getInstance(project).loadAllPropertySources().isNotEmpty()) SPRING else STANDARD

    @JvmStatic
    fun getInstance(project: Project, module: Module?): PhysicalNamingStrategy {
      val name = SpringPropertiesConfiguration.getInstance(project).findPropertyValue(PROPERTY)?.trim() ?: getDefaultNamingStrategy(project)
      return PhysicalNamingStrategy(name, name == SPRING || name.endsWith("SpringPhysicalNamingStrategy"))
    }
  }
}
