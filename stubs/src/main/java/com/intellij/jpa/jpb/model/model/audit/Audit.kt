// Stand-in for the IDE host (JPA model): Hibernate Envers audit model types and default audit settings
package com.intellij.jpa.jpb.model.model.audit

import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute

open class AuditEntity(auditedEntity: Entity, table: String) :
  Entity(auditedEntity.name, auditedEntity.fqn, table, auditedEntity.schema, auditedEntity.catalog, auditedEntity.isEmbeddable)

open class RevTypeAttribute @JvmOverloads constructor(name: String, column: String? = name, type: Datatype = Datatypes.BasicDatatype.Byte) :
  EntityAttribute(name, column, type)

open class SetOrdinalAttribute @JvmOverloads constructor(name: String, column: String? = name, type: Datatype = Datatypes.BasicDatatype.Integer) :
  EntityAttribute(name, column, type)

open class EnversProperties {
  var auditTablePrefix: String? = ""
  var auditTableSuffix: String? = "_AUD"
  var revisionFieldName: String? = "REV"
  var revisionTypeFieldName: String? = "REVTYPE"
  var defaultSchema: String? = null
  var modifiedFlagSuffix: String? = "_MOD"
  var isAuditVersion: Boolean = true
  var trackEntitiesChanged: Boolean = false
  var globalWithModifiedFlag: Boolean = false
}
