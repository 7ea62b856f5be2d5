/*
 * Lets the user pick a persistence unit and a diff scope. Changing the unit refreshes the scope
 * box, and getEntities returns either the picked entities or every entity of the unit.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.ui.dialog.HDialogWrapper
import com.intellij.jpa.jpb.model.ui.getSelectedItemTyped
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.PersistenceUnitField
import com.intellij.openapi.project.Project
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent

/** What a diff compares: a persistence unit, and all its entities or those the user picks. */
class DiffScopeDialog(project: Project) : HDialogWrapper(project) {
  private val persistenceUnitField = PersistenceUnitField(project)
  private val diffScopeField = DiffScopeComboBox(project, null)

  init {
    title = LiquibaseResourceBundle.message("diff.scope.title")
    persistenceUnitField.init()
    // Keeps the scope box's entities in step with the chosen unit; registered before init() builds
    // the panel.
    persistenceUnitField.addActionListener { diffScopeField.updateByPU(persistenceUnitField.getPersistenceUnit()) }
    init()
  }

  override fun createCenterPanel(): JComponent = FormBuilder.createFormBuilder()
    .addLabeledComponent(LiquibaseResourceBundle.messageWithColon("persistence.unit"), persistenceUnitField)
    .addLabeledComponent(LiquibaseResourceBundle.messageWithColon("diff.scope"), diffScopeField)
    .panel

  fun getPersistenceUnit(): OrmUnit? = persistenceUnitField.getPersistenceUnit()

  /**
   * With SelectedEntities chosen, the picked entities are returned even when none are picked.
   * Otherwise every entity of the unit is returned, or an empty list when there is no unit.
   */
  fun getEntities(): List<OrmEntity> =
    if (getSelectedItemTyped(diffScopeField.childComponent) == DiffScope.SelectedEntities) diffScopeField.selectedEntities.toList()
    else getPersistenceUnit()?.entities.orEmpty()
}
