/*
 * Provides the project settings page for Hibernate Envers audit naming and flags, with Swing
 * fields laid out by the UI DSL panel. Values come in through loadFromState, which fills every
 * control either from the stored project config or, when the Spring checkbox is on, from the
 * Spring values supplied by EnversService, and disables the controls in that case. Values go out
 * through saveToState, which writes the custom values back only when Spring properties are off.
 * Listeners are attached in createComponent: the checkboxes set isModified, and the text fields
 * share documentListener.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.StateConfigurable
import com.intellij.jpa.jpb.model.config.HibernateEnversConfig
import com.intellij.jpa.jpb.model.config.HibernateEnversState
import com.intellij.jpa.jpb.model.help.JpaHelpConstants
import com.intellij.jpa.jpb.model.model.audit.EnversProperties
import com.intellij.jpa.jpb.model.service.EnversService
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/**
 * The stored state comes from the per-project HibernateEnversConfig, and the fields below hold
 * only the on-screen copy until saveToState runs.
 */
class HibernateEnversConfigurable(val project: Project) : StateConfigurable<HibernateEnversState>(), SearchableConfigurable {
    private val myHibernateEnversConfig = HibernateEnversConfig.getInstance(project)
    private val useSpringPropertiesField = JBCheckBox(LiquibaseResourceBundle.message("envers.use.spring.properties"))
    private val tablePrefixField = JBTextField()
    private val tableSuffixField = JBTextField()
    private val revisionFieldNameField = JBTextField()
    private val revisionTypeFieldNameField = JBTextField()
    private val defaultSchemaField = JBTextField()
    private val auditVersionField = JBCheckBox(LiquibaseResourceBundle.message("envers.audit.version"))
    private val trackEntitiesChangedField = JBCheckBox(LiquibaseResourceBundle.message("envers.track.entities.changed"))
    private val globalWithModifiedFlagField = JBCheckBox(LiquibaseResourceBundle.message("envers.global.with.modified.flag"))
    private val modifiedFlagSuffixField = JBTextField()

    override fun createComponent(): JComponent {
        // Toggling the Spring checkbox reloads every field from the matching source. Turning it on
        // shows the Spring values read-only, and turning it off refills the fields from the stored
        // config state, which replaces anything typed before the toggle.
        useSpringPropertiesField.addItemListener {
            isModified = true
            loadFromState(useSpringPropertiesField.isSelected)
        }
        tablePrefixField.document.addDocumentListener(documentListener)
        tableSuffixField.document.addDocumentListener(documentListener)
        revisionFieldNameField.document.addDocumentListener(documentListener)
        revisionTypeFieldNameField.document.addDocumentListener(documentListener)
        defaultSchemaField.document.addDocumentListener(documentListener)
        auditVersionField.addItemListener { isModified = true }
        trackEntitiesChangedField.addItemListener { isModified = true }
        globalWithModifiedFlagField.addItemListener { isModified = true
            // The suffix field is editable only when Spring is off and the global flag is checked.
            // For example, Spring off with the flag on enables it, while Spring on or the flag off
            // disables it.
            modifiedFlagSuffixField.isEnabled = !useSpringPropertiesField.isSelected && globalWithModifiedFlagField.isSelected
        }
        modifiedFlagSuffixField.document.addDocumentListener(documentListener)

        // Fresh EnversProperties supply the defaults shown as placeholder hints, which matches an
        // empty field being saved as null in saveToState.
        val defaultProperties = EnversProperties()
        initEmptyText(tablePrefixField, defaultProperties.auditTablePrefix)
        initEmptyText(tableSuffixField, defaultProperties.auditTableSuffix)
        initEmptyText(revisionFieldNameField, defaultProperties.revisionFieldName)
        initEmptyText(revisionTypeFieldNameField, defaultProperties.revisionTypeFieldName)
        initEmptyText(defaultSchemaField, defaultProperties.defaultSchema)
        initEmptyText(modifiedFlagSuffixField, defaultProperties.modifiedFlagSuffix)
        // Rows follow the field order, and checkbox rows have no label because each box carries
        // its own text.
        return panel {
            row {
                cell(useSpringPropertiesField)
            }
            row(LiquibaseResourceBundle.messageWithColon("audit.table.prefix")) {
                cell(tablePrefixField)
                    .align(AlignX.FILL)
            }
            row(LiquibaseResourceBundle.messageWithColon("audit.table.suffix")) {
                cell(tableSuffixField)
                    .align(AlignX.FILL)
            }
            row(LiquibaseResourceBundle.messageWithColon("envers.revision.field.name")) {
                cell(revisionFieldNameField)
                    .align(AlignX.FILL)
            }
            row(LiquibaseResourceBundle.messageWithColon("envers.revision.type.field.name")) {
                cell(revisionTypeFieldNameField)
                    .align(AlignX.FILL)
            }
            row(LiquibaseResourceBundle.messageWithColon("envers.default.schema")) {
                cell(defaultSchemaField)
                    .align(AlignX.FILL)
            }
            row {
                cell(auditVersionField)
            }
            row {
                cell(trackEntitiesChangedField)
            }
            row {
                cell(globalWithModifiedFlagField)
            }
            row(LiquibaseResourceBundle.messageWithColon("envers.modified.flag.suffix")) {
                cell(modifiedFlagSuffixField)
                    .align(AlignX.FILL)
            }
        }
    }

    private fun initEmptyText(field: JBTextField, defaultProp: String?) {
        // A null or blank default, such as "  ", shows "Use by default: <empty>". Any other
        // default is shown as its own text.
        field.emptyText.text = "Use by default: " + (defaultProp?.takeIf { it.isNotBlank() } ?: "<empty>")
    }

    override fun getId(): String = ID

    override fun getDisplayName(): String = DISPLAY_NAME

    /**
     * Reads the state held by the project's HibernateEnversConfig, and the non-Spring branch of
     * loadFromState reads it too.
     */
    override fun getState(): HibernateEnversState = myHibernateEnversConfig.state

    override fun loadFromState(state: HibernateEnversState) {
        val useSpringProperties = state.useSpringProperties
        // The checkbox is set before the fields load, so its tick and the fields' enabled flags
        // agree.
        useSpringPropertiesField.isSelected = useSpringProperties
        loadFromState(useSpringProperties)
    }

    private fun loadFromState(useSpringProperties: Boolean) {
        // With Spring on, values come from EnversService, and every control is disabled so they
        // are shown for reference only. The suffix field also needs globalWithModifiedFlag to be
        // enabled.
        val usedState = if(useSpringProperties) EnversService.getInstance(project).springEnversProperties else getState()
        tablePrefixField.isEnabled = !useSpringProperties
        tablePrefixField.text = usedState.auditTablePrefix
        tableSuffixField.isEnabled = !useSpringProperties
        tableSuffixField.text = usedState.auditTableSuffix
        revisionFieldNameField.isEnabled = !useSpringProperties
        revisionFieldNameField.text = usedState.revisionFieldName
        revisionTypeFieldNameField.isEnabled = !useSpringProperties
        revisionTypeFieldNameField.text = usedState.revisionTypeFieldName
        defaultSchemaField.isEnabled = !useSpringProperties
        defaultSchemaField.text = usedState.defaultSchema
        auditVersionField.isEnabled = !useSpringProperties
        auditVersionField.isSelected = usedState.isAuditVersion
        trackEntitiesChangedField.isEnabled = !useSpringProperties
        trackEntitiesChangedField.isSelected = usedState.trackEntitiesChanged
        globalWithModifiedFlagField.isEnabled = !useSpringProperties
        globalWithModifiedFlagField.isSelected = usedState.globalWithModifiedFlag
        modifiedFlagSuffixField.isEnabled = !useSpringProperties && usedState.globalWithModifiedFlag
        modifiedFlagSuffixField.text = usedState.modifiedFlagSuffix
    }

    override fun saveToState(state: HibernateEnversState) {
        // The Spring choice is always saved, but the other values are written only when it is off.
        // With Spring on, the stored custom values keep what they held before and reappear when
        // the checkbox is cleared.
        state.useSpringProperties = useSpringPropertiesField.isSelected
        if (!useSpringPropertiesField.isSelected) {
            // Empty text is stored as null, which means the default hinted in the field.
            // Whitespace-only text is not empty, so it is stored as is.
            state.auditTablePrefix = tablePrefixField.text.takeIf { it.isNotEmpty() }
            state.auditTableSuffix = tableSuffixField.text.takeIf { it.isNotEmpty() }
            state.revisionFieldName = revisionFieldNameField.text.takeIf { it.isNotEmpty() }
            state.revisionTypeFieldName = revisionTypeFieldNameField.text.takeIf { it.isNotEmpty() }
            state.defaultSchema = defaultSchemaField.text.takeIf { it.isNotEmpty() }
            state.isAuditVersion = auditVersionField.isSelected
            state.trackEntitiesChanged = trackEntitiesChangedField.isSelected
            state.isAuditVersion = auditVersionField.isSelected
            state.globalWithModifiedFlag = globalWithModifiedFlagField.isSelected
            state.modifiedFlagSuffix = modifiedFlagSuffixField.text.takeIf { it.isNotEmpty() }
        }
    }

    override fun getHelpTopic(): String = JpaHelpConstants.Jboss.hibernateEnvers

    companion object {
        /**
         * Returned by getId as this page's identifier for SearchableConfigurable.
         */
        const val ID = "com.intellij.jpb.ui.settings.db.HibernateEnversConfigurable"
        const val DISPLAY_NAME = "Hibernate Envers"
    }
}
