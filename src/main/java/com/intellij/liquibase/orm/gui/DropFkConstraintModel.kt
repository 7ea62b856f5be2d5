package com.intellij.liquibase.orm.gui

import javax.swing.tree.DefaultMutableTreeNode

/** A dropForeignKeyConstraint change node with the names it drops. */
class DropFkConstraintModel private constructor(
  val node: DefaultMutableTreeNode,
  val baseTableName: String?,
  val constraintName: String?
) {
  companion object {
    /** Null for any node that is not a dropForeignKeyConstraint change. */
    fun create(node: DefaultMutableTreeNode): DropFkConstraintModel? {
      val model = node.userObject as? ChangeModel ?: return null
      if (model.tagName != "dropForeignKeyConstraint") return null
      val tag = model.xmlTag ?: return null
      return DropFkConstraintModel(node, tag.getAttributeValue("baseTableName"), tag.getAttributeValue("constraintName"))
    }
  }
}
