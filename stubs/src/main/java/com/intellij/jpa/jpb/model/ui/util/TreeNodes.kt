// Stand-in for the IDE host (JPA model): checking/unchecking the nodes below a CheckedTreeNode
package com.intellij.jpa.jpb.model.ui.util

import com.intellij.ui.CheckedTreeNode

private fun CheckedTreeNode.descendants(): List<CheckedTreeNode> =
  children().toList().filterIsInstance<CheckedTreeNode>().flatMap { listOf(it) + it.descendants() }

fun CheckedTreeNode.getSelectedNodes(): List<CheckedTreeNode> = descendants().filter { it.isChecked }

fun CheckedTreeNode.selectAllChildNodes() = descendants().forEach { it.isChecked = true }

fun CheckedTreeNode.unselectAllChildNodes() = descendants().forEach { it.isChecked = false }
