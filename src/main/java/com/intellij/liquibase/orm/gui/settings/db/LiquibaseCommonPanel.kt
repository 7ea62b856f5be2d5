/*
 * Builds a Liquibase settings page that copies values between the project's DatabaseMigrationState
 * and DiffGenerationConfig and a set of text fields, a file-type combo, a rollback checkbox and
 * two nested panels. The constructor builds the layout with the UI DSL and attaches listeners so
 * that edits mark the page as modified. loadFromState fills the widgets, and saveToState writes
 * them back, committing the nested panels first. When the stored version goes from set to unset or
 * back, saveToState also asks the structure view to refresh. A separate top-level function renders
 * naming-strategy combo items.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.help.JpaHelpConstants
import com.intellij.jpa.jpb.model.help.helpUrlWithoutPrefix
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.ui.entity.SGroupCombo
import com.intellij.jpa.jpb.model.ui.structure.StructureViewUpdateTrigger
import com.intellij.jpa.jpb.model.util.JpaUtils
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.LiquibaseCommandManager
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.DatabaseMigrationState
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.util.ClassUtil
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import java.awt.BorderLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.ListCellRenderer

@Suppress("LanguageMismatch")
class LiquibaseCommonPanel(project: Project) : LiquibasePanel(project) {
  //region Fields
  private val liquibaseVersionField = JBTextField()
  private val liquibaseAuthorField = JBTextField()
  private val liquibaseTypeField = ComboBox<LiquibaseFileType>()
  private val liquibaseRollbackField = JBCheckBox(LiquibaseResourceBundle.message("changeSet.addRollback"))
  private val mainChangelogDirField = JBTextField()
  private val mainChangelogNameField = JBTextField()
  private val secondaryChangelogDirField = JBTextField()
  private val secondaryChangelogNameField = JBTextField()

  /**
   * The state is fetched once, at construction, and both loadFromState and saveToState read and
   * write this same object.
   */
  private val state: DatabaseMigrationState = DatabaseMigrationConfig.getInstance(project).state
  //endregion

  //region Components
  private lateinit var dbTypeCheckBoxPanel: DbTypeSelectionPanel
  private lateinit var liquibaseChangesetTemplatesPanel: LiquibaseChangesetTemplatesPanel
  //endregion

  init {
    // The whole form is later added at NORTH, so it keeps its preferred height instead of
    // stretching to fill the page.
    layout = BorderLayout()

    with(liquibaseVersionField.document) { addDocumentListener(documentListener) }
    with(liquibaseAuthorField.document) { addDocumentListener(documentListener) }
    with(mainChangelogNameField.document) { addDocumentListener(documentListener) }
    with(mainChangelogDirField.document) { addDocumentListener(documentListener) }
    with(secondaryChangelogDirField.document) { addDocumentListener(documentListener) }
    with(secondaryChangelogNameField.document) { addDocumentListener(documentListener) }

    // The combo lists each file type that at least one registered changelog writer supports;
    // distinct collapses several writers of one type into a single entry, kept in the order the
    // extensions are returned.
    val availableFileTypes = ChangeLogWriterEP.getAll(project)
      .map { it.supportedFileType() }
      .distinct()
      .toTypedArray()
    liquibaseTypeField.model = DefaultComboBoxModel(availableFileTypes)

    // Any selection change in the combo or the checkbox flags the page as modified.
    with(liquibaseTypeField) { addItemListener { isModified = true } }
    with(liquibaseRollbackField) { addItemListener { isModified = true } }

    dbTypeCheckBoxPanel = DbTypeSelectionPanel()
    liquibaseChangesetTemplatesPanel = LiquibaseChangesetTemplatesPanel(project)

    val commonPanel = panel {
      row(LiquibaseResourceBundle.messageWithColon("liquibase.version")) {
        cell(liquibaseVersionField).align(AlignX.FILL).apply {
          // This check runs only once, while the form is built, so the hint does not appear or
          // disappear if a version is detected or stored later.
          if (isLiquibaseVersionFieldCommentNeeded()) {
            comment(LiquibaseResourceBundle.message("notification.specify.liquibase.version"))
          }
        }
      }
      row(LiquibaseResourceBundle.messageWithColon("changeSet.author")) { cell(liquibaseAuthorField).align(AlignX.FILL) }
      row(LiquibaseResourceBundle.messageWithColon("changeSet.fileType")) { cell(liquibaseTypeField) }
      row { cell(liquibaseRollbackField) }

      group(LiquibaseResourceBundle.message("liquibase.changelog.templates")) {
        // All four template rows share this one help URL.
        val url = helpUrlWithoutPrefix(JpaHelpConstants.PluginDoc.changelogTemplates)
        row(LiquibaseResourceBundle.messageWithColon("primary.changelog.dir")) {
          cell(mainChangelogDirField).align(AlignX.FILL).resizableColumn()
          velocityContextHelpCell(url)
        }
        row(LiquibaseResourceBundle.messageWithColon("primary.changelog.name")) {
          cell(mainChangelogNameField).align(AlignX.FILL).resizableColumn()
          velocityContextHelpCell(url)
        }
        row(LiquibaseResourceBundle.messageWithColon("secondary.changelog.dir")) {
          cell(secondaryChangelogDirField).align(AlignX.FILL).resizableColumn()
          velocityContextHelpCell(url)
        }
        row(LiquibaseResourceBundle.messageWithColon("secondary.changelog.name")) {
          cell(secondaryChangelogNameField).align(AlignX.FILL).resizableColumn()
          velocityContextHelpCell(url)
        }
      }

      group(LiquibaseResourceBundle.message("liquibase.db.types")) {
        row { cell(dbTypeCheckBoxPanel.content) }
      }

      row {
        cell(liquibaseChangesetTemplatesPanel)
          .align(AlignX.FILL)
          .applyToComponent { putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps.EMPTY) }
      }
    }


    with(dbTypeCheckBoxPanel) {
      addActionListener(modifyListener)
    }

    with(liquibaseChangesetTemplatesPanel) {
      addActionListener(modifyListener)
    }

    add(commonPanel, BorderLayout.NORTH)
  }

  /**
   * This is true only when auto-detection finds no version and no version is stored. If either one
   * exists, the hint is not needed.
   */
  private fun isLiquibaseVersionFieldCommentNeeded(): Boolean {
    val detectedLiquibaseVersion = LiquibaseCommandManager.getInstance(project).findAutoDetectLiquibaseVersion()
    return detectedLiquibaseVersion == null && state.liquibaseVersion == null
  }

  override fun loadFromState() {
    mainChangelogDirField.text = state.mainChangeLogDir
    mainChangelogNameField.text = state.mainChangeLogName
    secondaryChangelogDirField.text = state.secondaryChangeLogDir
    secondaryChangelogNameField.text = state.secondaryChangeLogName
    liquibaseVersionField.text = state.liquibaseVersion

    val autoDetectLiquibaseVersion = LiquibaseCommandManager.getInstance(project).findAutoDetectLiquibaseVersion()
    liquibaseVersionField.emptyText.text =
      if (autoDetectLiquibaseVersion == null)
        LiquibaseResourceBundle.message("SettingsPage.liquibase.libraryNotFound")
      else
        LiquibaseResourceBundle.message("SettingsPage.liquibase.autoDetectedVersion", autoDetectLiquibaseVersion)

    // The author is read from DiffGenerationConfig, not from the migration state. The placeholder
    // shows the default author so that an empty field still tells the user what will be used.
    liquibaseAuthorField.text = DiffGenerationConfig.getInstance(project).liquibaseAuthor
    liquibaseTypeField.item = state.liquibaseFileType
    liquibaseRollbackField.isSelected = state.isCreateRollback
    liquibaseAuthorField.emptyText.text = DiffGenerationConfig.getDefaultChangeSetAuthor()

    val selectedDatabaseIds = state.databaseInfos
      .filter { it.isEnabled }
      .map { it.dbmsId }

    dbTypeCheckBoxPanel.setSelectedDbIds(selectedDatabaseIds.filterNotNull())
    liquibaseChangesetTemplatesPanel.loadFromState()
  }

  /**
   * The nested panels commit into the shared state before the plain fields are written.
   */
  override fun saveToState() {
    dbTypeCheckBoxPanel.commit(state)
    liquibaseChangesetTemplatesPanel.saveToState()
    // Surrounding whitespace is trimmed from the directory and name templates before they are
    // stored.
    state.mainChangeLogDir = mainChangelogDirField.text.trim()
    state.mainChangeLogName = mainChangelogNameField.text.trim()
    state.secondaryChangeLogDir = secondaryChangelogDirField.text.trim()
    state.secondaryChangeLogName = secondaryChangelogNameField.text.trim()
    state.liquibaseFileType = liquibaseTypeField.item
    state.isCreateRollback = liquibaseRollbackField.isSelected

    // Blank text becomes null, so "  " counts as no version, the same as an empty field.
    val newLiquibaseVersion = liquibaseVersionField.text.takeIf { it.isNotBlank() }
    val oldLiquibaseVersion = state.liquibaseVersion

    // The structure view only needs refreshing when a version appears or disappears
    if (newLiquibaseVersion != oldLiquibaseVersion && (StringUtil.isEmpty(newLiquibaseVersion) || StringUtil.isEmpty(oldLiquibaseVersion))) {
      // For example, old null and new "4.20" publishes, and so does old "4.20" with a blank field.
      // Old "4.19" with new "4.20" does not publish, because neither value is empty.
      project.messageBus.syncPublisher(StructureViewUpdateTrigger.TOPIC).update()
    }

    // The new version is stored only after the comparison, because the comparison needs the old
    // value still in place.
    state.liquibaseVersion = liquibaseVersionField.text.takeIf { it.isNotBlank() }

    val projectUserState = DiffGenerationConfig.getInstance(project)
    projectUserState.liquibaseAuthor = liquibaseAuthorField.text.trim()
  }
}

/**
 * The renderer shows a separator above any item that carries one. An item with a null value is a
 * placeholder meaning "use the default", drawn in grey. Any other value is treated as a fully
 * qualified class name and split into the class name plus the package in grey.
 */
fun createNameStrategyRender(project: Project): ListCellRenderer<SGroupCombo.ListItem<String>> {
  return listCellRenderer("") {
    if (value.separator != null) {
      separator {
        text = value.separator!!
      }
    }

    // This local value shadows the renderer's value and holds the item's String payload.
    val value = value.value
    if (value == null) {
      // In Ultimate the placeholder text refers to the persistence unit's strategy. Otherwise it
      // names the project's default strategy taken from PhysicalNamingStrategy.
      if (JpaUtils.isUltimate()) {
        text(LiquibaseResourceBundle.message("liquibase.common.panel.use.persistent.unit.strategy")) {
          foreground = greyForeground
        }
      }
      else {
        text(
          LiquibaseResourceBundle.message(
            "liquibase.common.panel.useByDefault",
            PhysicalNamingStrategy.getDefaultNamingStrategy(project)
          )
        ) {
          foreground = greyForeground
        }
      }
    }
    else {
      // For example, "a.b.Naming" is shown as "Naming" followed by "a.b" in grey.
      text(ClassUtil.extractClassName(value))
      text(ClassUtil.extractPackageName(value)) {
        foreground = greyForeground
      }
    }
  }
}
