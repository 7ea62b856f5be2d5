// Stand-in for the IDE host (JPA model): data that JPA-model views hand to actions (selected persistence unit, data store)
package com.intellij.jpa.jpb.model.action

import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.openapi.actionSystem.DataKey

object StructureKeys {
  @JvmField
  val ORM_UNIT: DataKey<OrmUnit> = DataKey.create("jpb.ormUnit")
}
