/*
 * Edits the Java-to-target type mappings of one DatabaseInfo in a three-column table, and checks
 * such a list for empty cells. The databaseInfo setter first writes the table rows back into the
 * previous entry through apply, then loads the new entry's rows, so switching entries keeps the
 * edits made so far. Adding a row is refused while the project is indexing, and a warning balloon
 * is shown instead. getMappingTypeValidationError walks the rows in order and reports the first
 * empty cell by row and column index.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.ui.renderer.JavaTypeCellRender
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.MappingType
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.TableView
import com.intellij.util.SmartList
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.BorderLayout

import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel

class DatabaseInfoPanel(val project: Project) {

    private val mappingTableModel: ListTableModel<MappingType>
    private val mappingTable: TableView<MappingType>
    private val myPanel: BorderLayoutPanel

    /**
     * A null value leaves the table rows as they are and only unbinds the entry, so a later apply
     * writes nowhere.
     */
    var databaseInfo: DatabaseInfo? = null
        set(value) {
            // apply must run while the field still holds the old entry; swapping these steps would
            // write the old rows into the new entry or lose them.
            apply()
            field = value
            if (value != null) {
                mappingTableModel.setItems(value.mappingTypes)
            }
        }

    init {
        // The target type column gets a lambda that reads databaseInfo each time it is called, not
        // the value at construction, so it follows the entry currently bound.
        val infos = arrayOf<ColumnInfo<MappingType, *>>(JavaTypeColumn(project), LiquibaseTypeColumn(project) {
            databaseInfo
        }, TypeParametersColumn())
        mappingTableModel = object : ListTableModel<MappingType>(
            infos, SmartList()
        ) {

        }
        mappingTable = object : TableView<MappingType>(mappingTableModel) {

        }
        mappingTable.emptyText.text = LiquibaseResourceBundle.message("no.override.mappings")
        mappingTable.selectionMode = ListSelectionModel.SINGLE_SELECTION
        mappingTable.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
        mappingTable.rowHeight = JBUI.scale(32)
        // This JTable client property ends cell editing when focus leaves the table, so typed
        // values reach the row.
        mappingTable.putClientProperty("terminateEditOnFocusLost", true)
        // Every column gets the same tiny preferred width, so auto-resize spreads the table width
        // evenly among them.
        for (i in 0 until mappingTable.columnCount) {
            mappingTable.columnModel.getColumn(i).preferredWidth = 1
        }
        // The Java type column is the first entry of infos.
        mappingTable.columnModel.getColumn(JAVA_TYPE_COLUMN).cellRenderer = JavaTypeCellRender()
        mappingTable.tableHeader.defaultRenderer = TableHeaderRenderer()

        val tableDecoratorPanel = ToolbarDecorator.createDecorator(mappingTable)
            .setToolbarPosition(ActionToolbarPosition.TOP)
            .setAddAction {
                // The add button does nothing while indexing runs; the user sees the balloon at
                // the button instead.
                if (checkDumbMode(it.preferredPopupPoint)) return@setAddAction
                addMappingType()
            }
            .disableUpAction()
            .disableDownAction()
            .createPanel()

        val form = FormBuilder.createFormBuilder().panel
        myPanel = BorderLayoutPanel(10, 12).also {
            it.addToTop(form)
            it.addToCenter(JPanel(BorderLayout(10, 4)).also {
                val label = JBLabel(LiquibaseResourceBundle.messageWithColon("database.mappingTypes"))
                label.labelFor = mappingTable
                it.add(label, BorderLayout.NORTH)
                it.add(tableDecoratorPanel, BorderLayout.CENTER)
            })
        }
    }

    /**
     * Returns true after showing the warning, which tells the caller to abort.
     */
    private fun checkDumbMode(relativePoint: RelativePoint): Boolean {
        return if (DumbService.isDumb(project)) {
            showDumbPopup(relativePoint);
            true;
        } else {
            false;
        }
    }

    private fun showDumbPopup(relativePoint: RelativePoint?) {
        val balloon = JBPopupFactory.getInstance()
            .createHtmlTextBalloonBuilder(
                LiquibaseResourceBundle.message("modifying.type.is.not.available.during.indexing"),
                MessageType.WARNING,
                null
            )
            .createBalloon()
        // Without a point the balloon is centered over the table.
        if (relativePoint != null) {
            balloon.show(relativePoint, Balloon.Position.below)
        } else {
            balloon.showInCenterOf(mappingTable)
        }
    }

    /**
     * Does nothing when no entry is bound. New rows start with the NOTHING parameter, so only the
     * Java type and target type are left to fill; a null javaClass is later reported by the
     * validator.
     */
    fun addMappingType(javaClass: String? = null) {
        if (databaseInfo == null) {
            return
        }

        val type = MappingType()
        type.javaClass = javaClass
        type.sqlTypeParameter = MappingType.SqlTypeParameter.NOTHING
        mappingTableModel.addRow(type)
    }

    /**
     * Commits a cell still being edited so its value is in the model before the rows are read.
     */
    internal fun stopEditing() {
        if (mappingTable.isEditing) {
            mappingTable.cellEditor.stopCellEditing()
        }
    }

    fun apply() {
        val databaseInfo = this.databaseInfo ?: return
        // The entry gets a new list, but it holds the same row objects as the table model.
        databaseInfo.mappingTypes = mappingTableModel.items.toMutableList()
    }

    fun getPanel(): JPanel {
        return myPanel
    }
}

/**
 * These indexes must match the order of the columns in the infos array.
 */
private const val JAVA_TYPE_COLUMN = 0
private const val TARGET_TYPE_COLUMN = 1
private const val TYPE_PARAMETERS_COLUMN = 2

/**
 * Checks each row in order for Java type, target type, then type parameter, and returns the first
 * failure; an empty list gives null. Example: rows [complete, javaClass " "] give an error for row
 * 1, column 0.
 */
fun getMappingTypeValidationError(mappingTypes: List<MappingType>): MappingTypeValidationError? {
    mappingTypes.forEachIndexed { index, mappingType ->
        if (mappingType.javaClass.isNullOrBlank()) {
            return MappingTypeValidationError(
                index, JAVA_TYPE_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("java.type"))
            )
        }
        if (mappingType.sqlType.isNullOrBlank()) {
            return MappingTypeValidationError(
                index, TARGET_TYPE_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("target.type"))
            )
        }
        if (mappingType.sqlTypeParameter == null) {
            return MappingTypeValidationError(
                index, TYPE_PARAMETERS_COLUMN,
                JpaModelBundle.message("field.required", LiquibaseResourceBundle.message("type.parameters"))
            )
        }
    }
    return null
}
