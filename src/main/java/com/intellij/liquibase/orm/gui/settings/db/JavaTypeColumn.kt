/*
 * Table column for a mapping's Java class name, editable on every row through one lazily created
 * cell editor shared by all rows.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.openapi.project.Project
import com.intellij.util.ui.ColumnInfo

import javax.swing.table.TableCellEditor

class JavaTypeColumn(project: Project) : ColumnInfo<MappingType, String>(
    LiquibaseResourceBundle.message("java.type")
) {
    private val cellEditor by lazy { JavaTypeCellEditor(project) }

    override fun valueOf(item: MappingType): String? = item.javaClass

    override fun isCellEditable(item: MappingType): Boolean = true

    override fun setValue(item: MappingType, value: String?) {
        // Surrounding whitespace is trimmed and a blank entry stores null, e.g. "  " becomes null
        // rather than an empty string.
        item.javaClass = value?.trim()?.takeIf { it.isNotEmpty() }
    }

    override fun getEditor(item: MappingType): TableCellEditor = cellEditor

}
