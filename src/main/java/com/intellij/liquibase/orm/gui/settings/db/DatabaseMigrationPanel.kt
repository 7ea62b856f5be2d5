/*
 * Settings page with one entry per main database type in a list on the left and the mapping editor
 * for the selected entry on the right. Entries are edited as copies made by itemEditor.clone, and
 * selecting one hands its mutable copy to DatabaseInfoPanel, while a card layout shows a
 * description when nothing is selected. loadFromState builds the list from the stored state and
 * fills gaps with empty entries. saveToState pushes table rows back, validates, and stores only
 * non-empty entries. addMappingType selects a database type by id and adds a row to it.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.ui.component.SListModelEditor
import com.intellij.jpa.jpb.model.util.JpaUiUtil
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Splitter
import com.intellij.ui.AnActionButton
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListItemEditor

import java.awt.BorderLayout
import java.awt.CardLayout

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class DatabaseMigrationPanel(project: Project) : LiquibasePanel(project) {

    /**
     * Card names used by itemPanelWrapper's CardLayout.
     */
    companion object {
        const val EMPTY = "empty"
        const val PANEL = "panel"
    }

    /**
     * The state object is fetched once at construction and written directly by saveToState.
     */
    private val state: DatabaseMigrationState = DatabaseMigrationConfig.getInstance(project).state
    private val itemEditor: ListItemEditor<DatabaseInfo> = object : ListItemEditor<DatabaseInfo> {
        override fun getItemClass(): Class<out DatabaseInfo> = DatabaseInfo::class.java

        // The copy gets its own list and rows, so editing, adding or removing rows does not touch
        // the original entry.
        override fun clone(item: DatabaseInfo, forInPlaceEditing: Boolean): DatabaseInfo {
            val copy = DatabaseInfo()
            copy.dbmsId = item.dbmsId
            copy.enabled = item.enabled
            copy.mappingTypes = item.mappingTypes.mapTo(ArrayList()) { it.copy() }
            return copy
        }

        // An entry with no dbmsId gets an empty name.
        override fun getName(item: DatabaseInfo): String = item.dbmsId ?: ""
    }
    private val editor: SListModelEditor<DatabaseInfo> = MyListModelEditor(itemEditor)
    private val itemPanel: DatabaseInfoPanel
    private val itemPanelWrapper = JPanel(CardLayout())

    init {
        itemPanel = ReadAction.compute<DatabaseInfoPanel, RuntimeException> {
            DatabaseInfoPanel(project)
        }
        // The list is fixed to the database types, so adding and removing entries is disabled here
        // and addActionPerformed is empty.
        editor.disableUpDownActions()
        editor.toolbarDecorator.disableRemoveAction()
        editor.toolbarDecorator.disableAddAction()
        editor.list.addListSelectionListener {
            val item = editor.selected as DatabaseInfo?
            if (item == null) {
                (itemPanelWrapper.layout as CardLayout).show(itemPanelWrapper, EMPTY)
                // The setter still applies pending rows to the previously bound entry before
                // unbinding.
                itemPanel.databaseInfo = null
            } else {
                (itemPanelWrapper.layout as CardLayout).show(itemPanelWrapper, PANEL)
                // getMutable returns the editable copy, so table edits change that copy and reach
                // the stored state only through saveToState.
                itemPanel.databaseInfo = editor.getMutable(item) as DatabaseInfo
            }
        }

        val descLabel = JLabel(
            LiquibaseResourceBundle.message(
                "database.migration.description"
            )
        )
        descLabel.border = JBUI.Borders.empty(0, 25)
        itemPanelWrapper.add(descLabel, EMPTY)
        itemPanelWrapper.add(itemPanel.getPanel(), PANEL)

        val splitter = Splitter(false, .3f)
        val editorComponent = editor.createComponent()
        editorComponent.border = JBUI.Borders.customLine(JBColor.border(), 1, 1, 1, 0)
        splitter.firstComponent = editorComponent
        splitter.secondComponent = itemPanelWrapper
        layout = BorderLayout()
        add(splitter, BorderLayout.CENTER)
    }

    override fun loadFromState() {
        val databaseInfos = ArrayList<DatabaseInfo>()
        // The list follows the order of the main database types. Example: if the state holds an
        // entry only for one type, every other type gets a fresh entry with just dbmsId set.
        // Stored entries whose id is not a main type are left out.
        DbType.getUniqueMainTypes().forEach { dbType ->
            val foundDbInfo = state.databaseInfos.find { it.dbmsId == dbType.id }
            if (foundDbInfo == null) {
                val info = DatabaseInfo()
                info.dbmsId = dbType.id
                databaseInfos.add(info)
            } else {
                databaseInfos.add(foundDbInfo)
            }
        }
        editor.reset(databaseInfos)
    }

    override fun isModified(): Boolean {
        if (super.isModified()) {
            return true
        }
        // Rows still in the table are written back first, so they count toward editor.isModified.
        itemPanel.apply()
        return editor.isModified
    }

    override fun saveToState() {
        itemPanel.apply()
        // Throws ConfigurationException on the first invalid row, which stops the save before the
        // state is written.
        validateMappingTypes()
        editor.ensureNonEmptyNames(LiquibaseResourceBundle.message("database.migration.not.empty.dbms"))
        if (isModified()) {
            val result = editor.apply()
            // Empty entries are dropped, so the placeholders made by loadFromState are not stored.
            state.databaseInfos = result.filter { !it.isEmpty }.toMutableList()
        }
    }

    fun addMappingType(dbTypeId: String?, javaClass: String?) {
        if (dbTypeId == null) {
            return
        }
        // Loads the entries first if the page has not been filled yet.
        if (editor.model.size == 0) {
            loadFromState()
        }
        val items = editor.model.items
        val row = items.indexOfFirst { it.dbmsId == dbTypeId }
        // An id that matches no listed database type is ignored.
        if (row < 0) {
            return
        }
        val databaseInfo = editor.getMutable(editor.model.getElementAt(row)) as DatabaseInfo
        // When the selection changes, the listener switches the card to the mapping panel and
        // binds it.
        editor.list.selectedIndex = row
        itemPanel.databaseInfo = databaseInfo
        itemPanel.addMappingType(javaClass)
    }

    private fun validateMappingTypes() {
        // Ends any cell edit and applies the rows first, so the value being typed is validated
        // too.
        itemPanel.stopEditing()
        itemPanel.apply()
        editor.model.items.map { editor.getMutable(it)!! }.forEachIndexed { index, databaseInfo ->
            val mappingTypeValidationError = getMappingTypeValidationError(databaseInfo.mappingTypes)
            if (mappingTypeValidationError != null) {
                // The entry with the error is selected so the user sees it next to the message.
                editor.list.selectedIndex = index
                throw ConfigurationException(mappingTypeValidationError.message)
            }
        }
    }

    class MyListModelEditor(itemEditor: ListItemEditor<DatabaseInfo>): SListModelEditor<DatabaseInfo>(itemEditor) {
        override fun getIcon(value: DatabaseInfo?): Icon? {
            if (value == null) {
                return null
            }
            val dbmsId = value.dbmsId ?: return null
            // An id that DbType cannot parse gets no icon.
            val type = DbType.parse(dbmsId, null) ?: return null
            return JpaUiUtil.getDbTypeIcon(type)
        }

        override fun addActionPerformed(anActionButton: AnActionButton) {
        }
    }
}
