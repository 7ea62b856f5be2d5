// Stand-in for the IDE host (JPA model): the ORM-neutral view of persistence units, entities and attributes
package com.intellij.jpa.jpb.model.orm.model

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPsiElementPointer
import javax.swing.Icon

interface OrmFramework {
  val icon: Icon?
  val supportedDbTypes: Collection<DbType>
}

interface OrmEntity {
  val name: String
  val classPsiPointer: SmartPsiElementPointer<PsiClass>?
  val parent: OrmEntity?
  val attributes: List<OrmEntityAttribute>
  val ormFramework: OrmFramework
}

interface OrmEntityAttribute {
  val name: String
}

interface OrmUnit {
  val name: String?
  val module: Module?
  val entities: List<OrmEntity>
  val presentableName: String
  val ormFramework: OrmFramework
}

interface OrmModifiableUnit : OrmUnit
