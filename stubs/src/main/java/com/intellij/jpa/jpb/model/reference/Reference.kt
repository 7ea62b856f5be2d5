// Stand-in for the IDE host (JPA model): table-attribute holders that the plug-in's generator fills
package com.intellij.jpa.jpb.model.reference

import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmEntityAttribute

open class PossiblyPkTableEntityAttribute @JvmOverloads constructor(
  name: String, column: String? = name, type: Datatype = Datatypes.BasicDatatype.Long, val isPkAttribute: Boolean = true,
  isNullable: Boolean = !isPkAttribute,
) : EntityAttribute(name, column, type, isNullable = isNullable)

class TableAttributesInfo(val ormEntity: OrmEntity, val ormAttributes: Iterable<OrmEntityAttribute>)
