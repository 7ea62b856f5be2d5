package com.intellij.liquibase.orm.gui

import javax.swing.tree.DefaultMutableTreeNode

/**
 * Create/drop pairs of the preview that can be merged: tables, sequences, and columns per table.
 * After compact() a group keeps its changes only if it has both kinds.
 */
class AntagonistChangesCache {
  class ChangeItem {
    val createChanges: MutableList<DefaultMutableTreeNode> = ArrayList()
    val dropChanges: MutableList<DefaultMutableTreeNode> = ArrayList()

    fun removeNode(node: DefaultMutableTreeNode) {
      createChanges.remove(node)
      dropChanges.remove(node)
    }

    internal fun compact() {
      if (createChanges.isEmpty() || dropChanges.isEmpty()) {
        createChanges.clear()
        dropChanges.clear()
      }
    }
  }

  val tables: ChangeItem = ChangeItem()
  val sequences: ChangeItem = ChangeItem()
  /** Keyed by lower-case table name. */
  val columns: MutableMap<String, ChangeItem> = HashMap()

  fun clear() {
    listOf(tables, sequences).forEach { it.createChanges.clear(); it.dropChanges.clear() }
    columns.clear()
  }

  /** Files a change node under its group; ignored changes and other tags are skipped. */
  fun add(node: DefaultMutableTreeNode) {
    val model = node.userObject as? ChangeModel ?: return
    if ((node.parent as? DefaultMutableTreeNode)?.userObject == ChangeLogTree.IGNORED_NAME) return
    when (model.tagName) {
      "createTable" -> tables.createChanges.add(node)
      "dropTable" -> tables.dropChanges.add(node)
      "createSequence" -> sequences.createChanges.add(node)
      "dropSequence" -> sequences.dropChanges.add(node)
      "addColumn" -> columnItem(model.tableName ?: return).createChanges.add(node)
      "dropColumn" -> columnItem(model.tableName ?: return).dropChanges.add(node)
    }
  }

  fun compact() {
    tables.compact()
    sequences.compact()
    columns.values.forEach { it.compact() }
    columns.values.removeIf { it.createChanges.isEmpty() }
  }

  /**
   * The changes of the opposite kind on the same table: drops for a create, creates for a drop.
   * Those on a column of the same name come first, as they merge into a type change.
   */
  fun getPopupChangeNodes(tableName: String, columnName: String?, isCreate: Boolean): List<DefaultMutableTreeNode> {
    val item = columns[tableName.lowercase()] ?: return emptyList()
    val nodes = if (isCreate) item.dropChanges else item.createChanges
    return nodes.sortedByDescending { columnName != null && columnName.equals((it.userObject as ChangeModel).columnName, true) }
  }

  private fun columnItem(tableName: String) = columns.getOrPut(tableName.lowercase()) { ChangeItem() }
}
