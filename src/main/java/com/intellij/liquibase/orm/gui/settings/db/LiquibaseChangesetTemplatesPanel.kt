/*
 * Shows and edits per-change-type changeset template settings from the project's
 * DatabaseMigrationConfig state in a four-column table. loadFromState fills the rows, and the
 * model starts empty until it is called. Table edits change only these row objects. The
 * runOnChange column also notifies the listeners registered through addActionListener. saveToState
 * stops any open cell edit and then replaces the state's list with new objects for the rows that
 * hold at least one setting.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Table of changeset templates, one row per change type: failOnError, runOnChange and the onFail
 * option of generated preconditions. Reads and writes DatabaseMigrationState.liquibaseChangesetTemplates.
 */
class LiquibaseChangesetTemplatesPanel(project: Project) : JPanel(BorderLayout(0, 4)) {
  /**
   * Fetched once at construction. loadFromState reads its template list, and saveToState assigns a
   * new list to it.
   */
  private val state = DatabaseMigrationConfig.getInstance(project).state
  private val listeners = mutableListOf<ActionListener>()
  /**
   * A read-only view of the listeners added through addActionListener, which the runOnChange
   * column calls on each edit.
   */
  val actionListeners: Iterable<ActionListener>
    get() = listeners

  /**
   * The columns are the change name, failOnError, runOnChange and precondition onFail, in that
   * order. The item list is empty until loadFromState replaces it.
   */
  private val model = ListTableModel<ChangesetTemplateConfig>(
    arrayOf(
      object : ColumnInfo<ChangesetTemplateConfig, String>(LiquibaseResourceBundle.message("changeset.templates.change")) {
        override fun valueOf(item: ChangesetTemplateConfig): String = item.name
      },
      FailOnErrorColumnInfo(this),
      object : CheckBoxColumnInfo("runOnChange") {
        // A null row and a null runOnChange both show unchecked. Null means "no setting", which
        // saveToState relies on to drop rows.
        override fun valueOf(item: ChangesetTemplateConfig?): Boolean = item?.runOnChange == true

        override fun setValue(item: ChangesetTemplateConfig?, value: Boolean?) {
          // Each listener gets an event whose source is the edited row, and it is called before
          // the new value is stored on that row.
          actionListeners.forEach { it.actionPerformed(ActionEvent(item, 0, "")) }
          item?.runOnChange = value
        }
      },
      PreconditionOnFailColumn(this, LiquibaseResourceBundle.message("changeset.templates.precondition.onFail")),
    ),
    ArrayList()
  )
  private val table = TableView(model)

  init {
    // The visible area is 500 px wide and ten rows high, so with 20 px rows it is 200 px tall.
    table.preferredScrollableViewportSize = Dimension(500, table.rowHeight * 10)
    add(JBLabel(LiquibaseResourceBundle.messageWithColon("changeset.templates")), BorderLayout.NORTH)
    add(JScrollPane(table), BorderLayout.CENTER)
  }

  fun addActionListener(listener: ActionListener) {
    listeners.add(listener)
  }

  /** Rows for every change type the diff or a merge generates, plus any other stored template. */
  fun loadFromState() {
    val stored = state.liquibaseChangesetTemplates
    // The known change names are the default changes' tag names plus the three rename changes,
    // sorted alphabetically.
    val names = (LiquibaseChangesConfig.defaultChanges().map { it.tagName } + RENAME_CHANGES).sorted()
    // Each known name gets a row built from its stored template, or a fresh template when none is
    // stored. Stored templates with any other name follow in their stored order.
    model.items = names.map { name -> stored.firstOrNull { it.name == name }?.let { ChangesetTemplateConfig(it) } ?: ChangesetTemplateConfig(name) } +
      stored.filter { it.name !in names }.map { ChangesetTemplateConfig(it) }
  }

  /** Only rows with a setting are stored. */
  fun saveToState() {
    // An open cell editor is stopped first so the value being typed or ticked reaches the row
    // before the rows are filtered.
    if (table.isEditing) table.cellEditor.stopCellEditing()
    state.liquibaseChangesetTemplates = model.items
      .filter { it.failOnError != null || it.runOnChange != null || it.preconditionOnFail != null }
      .mapTo(ArrayList()) { ChangesetTemplateConfig(it) }
  }

  /**
   * Base of the Boolean columns. Every cell is editable, and the Boolean column class makes the
   * Swing table render and edit cells as checkboxes.
   */
  abstract class CheckBoxColumnInfo(name: String) : ColumnInfo<ChangesetTemplateConfig, Boolean>(name) {
    abstract override fun valueOf(item: ChangesetTemplateConfig?): Boolean?

    abstract override fun setValue(item: ChangesetTemplateConfig?, value: Boolean?)

    override fun isCellEditable(item: ChangesetTemplateConfig?): Boolean = true

    override fun getColumnClass(): Class<*> = java.lang.Boolean::class.java
  }

  private companion object {
    /**
     * Added to the default change names in loadFromState so these changes always get a row.
     */
    val RENAME_CHANGES = listOf("renameColumn", "renameSequence", "renameTable")
  }
}
