/*
 * Table column that lets a changeset template pick the Liquibase precondition fail option from a
 * combo box, with a placeholder entry meaning none. Rows show and accept a value only when
 * LiquibaseConstant.isPreconditionAvailable accepts the template name; other rows show null. One
 * ComboBoxTableRenderer instance serves as both renderer and editor.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.orm.config.ChangesetTemplateConfig
import com.intellij.openapi.ui.ComboBoxTableRenderer
import com.intellij.util.ui.ColumnInfo

import java.awt.event.ActionEvent

import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

import liquibase.precondition.core.PreconditionContainer

class PreconditionOnFailColumn(
    private val panel: LiquibaseChangesetTemplatesPanel,
    name: String
) : ColumnInfo<ChangesetTemplateConfig, String>(name) {

    // Shown when no fail option is set
    private val nullValue = " - "

    /**
     * The placeholder is inserted at index 0 so it heads the list, ahead of the enum option names.
     */
    private val options = PreconditionContainer.FailOption.entries.map { it.name }.toMutableList()
        .apply { add(0, nullValue) }

    private val renderer = object : ComboBoxTableRenderer<String>(options.toTypedArray()) {}.withClickCount(1)

    override fun getRenderer(item: ChangesetTemplateConfig?): TableCellRenderer = renderer

    override fun getEditor(item: ChangesetTemplateConfig?): TableCellEditor = renderer

    override fun valueOf(item: ChangesetTemplateConfig?): String? =
        if (item != null && LiquibaseConstant.isPreconditionAvailable(item.name)) {
            (item.preconditionOnFail?.name ?: nullValue)
        } else {
            null
        }

    override fun setValue(item: ChangesetTemplateConfig, value: String) {
        panel.actionListeners.forEach { it.actionPerformed(ActionEvent(item, 0, "")) }
        // The placeholder maps back to null; any other text must match a FailOption name exactly,
        // since enum valueOf throws otherwise.
        item.preconditionOnFail = value.takeIf { it != nullValue }?.let { PreconditionContainer.FailOption.valueOf(it) }
    }

    override fun isCellEditable(item: ChangesetTemplateConfig): Boolean {
        return LiquibaseConstant.isPreconditionAvailable(item.name)
    }

}
