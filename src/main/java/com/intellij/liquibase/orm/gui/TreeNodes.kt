package com.intellij.liquibase.orm.gui

import javax.swing.tree.DefaultMutableTreeNode

/**
 * The child nodes (all descendants when recursive) whose user object is an instance of `type`, in
 * tree order.
 */
fun DefaultMutableTreeNode.getChildrenNodeByUserObjectType(type: Class<*>, recursive: Boolean = false): List<DefaultMutableTreeNode> =
  children().asSequence().filterIsInstance<DefaultMutableTreeNode>().flatMap { child ->
    val self = if (type.isInstance(child.userObject)) sequenceOf(child) else emptySequence()
    if (recursive) self + child.getChildrenNodeByUserObjectType(type, true) else self
  }.toList()
