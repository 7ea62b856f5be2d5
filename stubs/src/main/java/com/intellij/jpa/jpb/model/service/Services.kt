// Stand-in for the IDE host (JPA model): Envers settings in effect, and table-name lookups over the model
package com.intellij.jpa.jpb.model.service

import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.backend.props.SpringPropertiesConfiguration
import com.intellij.jpa.jpb.model.config.HibernateEnversConfig
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.TableSourceType
import com.intellij.jpa.jpb.model.model.audit.EnversProperties
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class EnversService(val project: Project) {
  val springEnversProperties: EnversProperties
    get() {
      val spring = SpringPropertiesConfiguration.getInstance(project)
      fun p(key: String) = spring.findPropertyValue("spring.jpa.properties.org.hibernate.envers.$key")?.trim()
      return EnversProperties().apply {
        p("audit_table_prefix")?.let { auditTablePrefix = it }
        p("audit_table_suffix")?.let { auditTableSuffix = it }
        p("revision_field_name")?.let { revisionFieldName = it }
        p("revision_type_field_name")?.let { revisionTypeFieldName = it }
        p("default_schema")?.let { defaultSchema = it }
        p("modified_flag_suffix")?.let { modifiedFlagSuffix = it }
        p("do_not_audit_optimistic_locking_field")?.let { isAuditVersion = !it.toBoolean() }
        p("track_entities_changed_in_revision")?.let { trackEntitiesChanged = it.toBoolean() }
        p("global_with_modified_flag")?.let { globalWithModifiedFlag = it.toBoolean() }
      }
    }

  val actualEnversProperties: EnversProperties
    get() = HibernateEnversConfig.getInstance(project).state.let { if (it.useSpringProperties) springEnversProperties else it }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EnversService = project.getService(EnversService::class.java)
  }
}

class JpabReferenceManager(val project: Project) {
  fun findTableOwnerElementByTableName(tableName: String, module: Module?): Pair<PsiElement, TableSourceType>? {
    val naming = PhysicalNamingStrategy.getInstance(project, module)
    return tableOwners().firstOrNull { naming.compareLogicalWithPhysicalTableNames(it.first, tableName) }
      ?.let { (_, entity, type) -> psiOf(entity)?.let { it to type } }
  }

  val allTables: Map<String, PsiElement>
    get() = tableOwners().mapNotNull { (table, entity, _) -> psiOf(entity)?.let { table to it } }.toMap()

  private fun tableOwners(): List<Triple<String, Entity, TableSourceType>> =
    EntitySearch.getInstance(project).entities.filter { !it.isEmbeddable }.flatMap { e ->
      listOf(Triple(e.table, e, TableSourceType.ENTITY)) +
        e.attributes.mapNotNull { a -> a.joinTable.name.takeIf { it.isNotEmpty() }?.let { Triple(it, e, TableSourceType.JOIN_TABLE) } } +
        e.attributes.mapNotNull { a -> a.collectionTable?.name?.takeIf { it.isNotEmpty() }?.let { Triple(it, e, TableSourceType.COLLECTION_TABLE) } }
    }

  private fun psiOf(entity: Entity): PsiElement? = entity.classPsiPointer?.element

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JpabReferenceManager = project.getService(JpabReferenceManager::class.java)
  }
}
