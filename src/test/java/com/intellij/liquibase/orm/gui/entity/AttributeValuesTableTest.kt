/*
 * Checks column 3 of the table model, which must follow the type in column 2, both for rows built
 * with a type and after row 0's type is changed.
 */
package com.intellij.liquibase.orm.gui.entity

import com.intellij.liquibase.orm.gui.entity.AttributeValuesTable.TableAttribute
import com.intellij.liquibase.orm.gui.entity.AttributeValuesTable.ValueType
import org.junit.Assert.assertEquals
import org.junit.Test

/** The value of an attribute is editable unless its type is Null. */
class AttributeValuesTableTest {
  @Test
  fun valueIsNotEditableForTheNullType() {
    val table = AttributeValuesTable(listOf(TableAttribute("name"), TableAttribute("email", ValueType.Null))).table
    assertEquals(listOf(true, false), (0..1).map { table.model.isCellEditable(it, 3) })
    table.model.setValueAt(ValueType.Null, 0, 2)
    assertEquals(false, table.model.isCellEditable(0, 3))
  }
}
