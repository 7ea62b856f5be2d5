// Stand-in for the IDE host (JPA model): the JPA framework and its persistence units read from the model file
package com.intellij.jpa.jpb.model.orm.jpa

import com.intellij.jpa.jpb.model.JpaIcons
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import javax.swing.Icon

object JpaOrmFramework : OrmFramework {
  override val icon: Icon? get() = JpaIcons.Hibernate
  override val supportedDbTypes: Collection<DbType> get() = DbType.allTypes(true)
  override fun toString() = "JPA"
}

class JpaPersistenceUnit(override val name: String?, override val module: Module?, val jpaEntities: List<Entity>) : OrmUnit {
  override val entities: List<OrmEntity> get() = jpaEntities.filter { !it.isEmbeddable }
  override val presentableName: String get() = name ?: "<default>"
  override val ormFramework: OrmFramework get() = JpaOrmFramework
  override fun toString() = presentableName
}

class JpaUnitsProvider : OrmUnitsProvider {
  override val framework: OrmFramework get() = JpaOrmFramework
  override fun getUnits(project: Project): List<OrmUnit> = EntitySearch.getInstance(project).units
}
