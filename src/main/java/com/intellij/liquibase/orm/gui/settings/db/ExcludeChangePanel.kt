/*
 * Edits the project's list of Liquibase change identifiers, each a tag name plus an id name, that
 * are excluded from diff generation. init loads copies of the configured exclusions from
 * LiquibaseChangesConfig into the table. values exposes the current rows, and isModified compares
 * those rows with the config. The first column gets a dropdown of change tag names, and each added
 * row starts blank with that cell already in edit mode.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.ui.component.EditableTable
import com.intellij.jpa.jpb.model.ui.editor.SelectCellEditor
import com.intellij.jpa.jpb.model.ui.swing.JpbAbstractTableModel
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.LiquibaseChangeIdentifier
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.project.Project
import com.intellij.ui.TableUtil
import com.intellij.ui.components.JBLabel

import java.awt.BorderLayout

import javax.swing.JPanel

class ExcludeChangePanel(val project: Project) : JPanel(BorderLayout(0, 8)) {
  private val table = ExcludeTable()

  init {
    add(JBLabel(LiquibaseResourceBundle.message("exclude.from.liquibase.diff.generation")), BorderLayout.NORTH)
    add(table.createTableDecoratorPanel(), BorderLayout.CENTER)

    // Column 0 is the tag name column, because createColumnMetaInfo lists it first.
    val column = table.columnModel.getColumn(0)
    // The names are sorted, so the dropdown shows them alphabetically.
    column.cellEditor = SelectCellEditor(listOf(
      "addAutoIncrement",
      "addColumn",
      "addDefaultValue",
      "addNotNullConstraint",
      "addForeignKeyConstraint",
      "dropColumn",
      "dropSequence",
      "dropNotNullConstraint",
      "modifyDataType",
      "dropForeignKeyConstraint",
      "createIndex",
      "dropIndex",
      "addPrimaryKey",
      "dropPrimaryKey",
      "createSequence",
      "createTable",
      "dropTable",
      "addUniqueConstraint",
      "dropUniqueConstraint"
    ).sorted())
  }

  val values: List<LiquibaseChangeIdentifier>
    get() = table.values

  fun isModified(): Boolean {
    // Compares the two lists as sets, using the identifiers' own equality, so row order and
    // repeated entries do not count as a modification.
    return table.values.toSet() != LiquibaseChangesConfig.getInstance(project).excludeChanges.toSet()
  }

  fun init() {
    // Each entry is copied into a new identifier, so the column setters change the copies and not
    // the config's objects.
    table.setData(LiquibaseChangesConfig.getInstance(project).excludeChanges.map {
      LiquibaseChangeIdentifier(it.tagName, it.idName)
    })
  }

  class ExcludeTable : EditableTable<LiquibaseChangeIdentifier>(false) {

    init {
      emptyText.appendText(LiquibaseResourceBundle.message("no.exclude.changes"))
    }

    /**
     * Calls super to append the row, then opens the tag name cell of that row for editing and
     * selects column 0, so the user picks a tag at once.
     */
    override fun addNewValue(): Int {
      val rowIdx = super.addNewValue()
      TableUtil.editCellAt(this, rowIdx, 0)
      setColumnSelectionInterval(0, 0)
      return rowIdx
    }

    /**
     * Defines two editable String columns, tag name then id name; the panel's dropdown editor
     * depends on this order.
     */
    override fun createColumnMetaInfo(): List<JpbAbstractTableModel.ColumnMetaInfo<LiquibaseChangeIdentifier, *>> {

      val tagName = LiquibaseResourceBundle.message("column.name.tag.name")
      val idName = LiquibaseResourceBundle.message("column.name.table.column.constraint.index.name")

      return listOf(
        JpbAbstractTableModel.EditableColumnMetaInfo<LiquibaseChangeIdentifier, String>(
          tagName,
          { it.tagName },
          { item, value -> item.tagName = value }, String::class.java),
        JpbAbstractTableModel.EditableColumnMetaInfo<LiquibaseChangeIdentifier, String>(
          idName,
          { it.idName },
          { item, value -> item.idName = value }, String::class.java),
      )
    }

    /**
     * rowIdx is not used here; every new row starts with an empty tag name and an empty id name.
     */
    override fun newValue(rowIdx: Int): LiquibaseChangeIdentifier {
      return LiquibaseChangeIdentifier("", "")
    }

  }
}
