// Stand-in for the IDE host (JPA model): per-framework providers of persistence units
package com.intellij.jpa.jpb.model.orm.ep

import com.intellij.jpa.jpb.model.orm.jpa.JpaUnitsProvider
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmModifiableUnit
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.openapi.project.Project

interface OrmUnitsProvider {
  val framework: OrmFramework
  fun getUnits(project: Project): List<OrmUnit>

  companion object {
    private val providers: List<OrmUnitsProvider> by lazy { listOf(JpaUnitsProvider()) }

    @JvmStatic
    fun getForFramework(framework: OrmFramework): OrmUnitsProvider =
      providers.firstOrNull { it.framework == framework } ?: throw IllegalArgumentException("No units provider for $framework")
  }
}

interface OrmModifiableUnitsProvider : OrmUnitsProvider {
  val isUnitsModifiable: Boolean
  fun modifyUnit(unit: OrmModifiableUnit, onModified: () -> Unit)
}
