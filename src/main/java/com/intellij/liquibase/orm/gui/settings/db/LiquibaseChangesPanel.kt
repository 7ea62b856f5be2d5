/*
 * Shows one table row per stored Liquibase change. Each row wraps the change in a
 * LiquibaseChangeWrapper, so edits stay off the stored objects. The table starts empty until init
 * loads the rows from the project config. Callers read liquibaseWrapperChanges, check hasChanged
 * and call buildAndSaveLiquibaseChange for new values, which also makes hasChanged false again.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.config.LiquibaseChange.DangerLevel
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.DefaultCellEditor
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * Editor of LiquibaseChangesConfig.liquibaseChanges: for each change type, whether diff
 * generation keeps it and how dangerous it is.
 */
class LiquibaseChangesPanel(private val project: Project) : JPanel(BorderLayout()), Disposable {
  /**
   * The model's live rows, the same wrapper objects the table edits.
   */
  val liquibaseWrapperChanges: List<LiquibaseChangeWrapper>
    get() = model.items

  private val model = ListTableModel<LiquibaseChangeWrapper>(
    arrayOf(
      object : ColumnInfo<LiquibaseChangeWrapper, String>("Change") {
        override fun valueOf(item: LiquibaseChangeWrapper): String = item.tagName
      },
      object : ColumnInfo<LiquibaseChangeWrapper, Boolean>("Enabled") {
        override fun valueOf(item: LiquibaseChangeWrapper): Boolean = item.enabled
        override fun setValue(item: LiquibaseChangeWrapper, value: Boolean?) {
          // A null value from the editor counts as enabled.
          item.enabled = value ?: true
        }
        override fun isCellEditable(item: LiquibaseChangeWrapper): Boolean = true
        // A Boolean column class makes the table render and edit the cell as a check box.
        override fun getColumnClass(): Class<*> = java.lang.Boolean::class.java
      },
      DangerLevelColumn(),
    ),
    ArrayList()
  )
  private val table = TableView(model)

  init {
    // Sizes the viewport to about eight rows.
    table.preferredScrollableViewportSize = Dimension(500, table.rowHeight * 8)
    add(JScrollPane(table), BorderLayout.CENTER)
  }

  /** Rereads the change types from the project's config. */
  fun init() {
    // Replaces all rows, dropping any unsaved edits.
    model.items = LiquibaseChangesConfig.getInstance(project).liquibaseChanges.map { LiquibaseChangeWrapper(it) }
  }

  override fun dispose() {
    // Cancels an open cell edit, so a half-typed value is discarded instead of being committed
    // into a wrapper.
    if (table.isEditing) table.cellEditor.cancelCellEditing()
  }

  /** The edited values of one stored change. */
  class LiquibaseChangeWrapper(private var saved: LiquibaseChange) {
    val tagName: String = saved.tagName
    var enabled: Boolean = saved.enabled
    var dangerLevel: DangerLevel? = saved.dangerLevel

    /**
     * Compares against the last saved change; tagName cannot be edited, so it is not compared.
     */
    fun hasChanged(): Boolean = enabled != saved.enabled || dangerLevel != saved.dangerLevel

    /** The change as edited; it becomes the wrapper's saved value. */
    fun buildAndSaveLiquibaseChange(): LiquibaseChange {
      // The built change becomes the saved baseline, so hasChanged is false until the next edit.
      saved = LiquibaseChange(tagName, dangerLevel, enabled)
      return saved
    }
  }

  private class DangerLevelColumn : ColumnInfo<LiquibaseChangeWrapper, DangerLevel>("Danger level") {
    /**
     * One editor and one renderer serve every row of the column.
     */
    private val editor = DefaultCellEditor(ComboBox(DangerLevel.entries.toTypedArray()))
    private val renderer = object : DefaultTableCellRenderer() {
      override fun getTableCellRendererComponent(
        table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
      ): Component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
        // Only unselected cells get the level's colour, so the selection colours stay as they are;
        // a null level is drawn plain.
        if (!isSelected && value is DangerLevel) it.foreground = value.getColor()
      }
    }

    override fun valueOf(item: LiquibaseChangeWrapper): DangerLevel? = item.dangerLevel
    override fun setValue(item: LiquibaseChangeWrapper, value: DangerLevel?) {
      item.dangerLevel = value
    }
    override fun isCellEditable(item: LiquibaseChangeWrapper): Boolean = true
    override fun getEditor(item: LiquibaseChangeWrapper): TableCellEditor = editor
    override fun getRenderer(item: LiquibaseChangeWrapper): TableCellRenderer = renderer
  }
}
