/*
 * Shows a combo box of ORM units, taken from the unit providers for the frameworks of the
 * project's diff-model providers, with a side button that edits the selected unit. init must be
 * called once after construction: it sets up or hides the button, starts the first load and
 * installs the renderer. Each load fetches units in a non-blocking read action off the UI thread,
 * then adds them and restores the selection on the UI thread. The remembered unit name and the
 * Hibernate flag are state shared between loads, selection and rendering.
 */
package com.intellij.liquibase.orm

import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.JpaIcons
import com.intellij.jpa.jpb.model.orm.ep.OrmModifiableUnitsProvider
import com.intellij.jpa.jpb.model.orm.ep.OrmUnitsProvider
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmModifiableUnit
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.ui.getSelectedItemTyped
import com.intellij.jpa.jpb.model.ui.setSelectedItemTyped
import com.intellij.jpa.jpb.model.util.DependenciesUtils
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.Icon
import javax.swing.JList

class PersistenceUnitField(val project: Project) :
  ComponentWithBrowseButton<ComboBox<OrmUnit>>(ComboBox(), null) {
  private val actionIds = mutableSetOf<String>()
  /**
   * One units provider per diff-model provider, looked up by that provider's framework.
   */
  private val ormUnitsProviders = OrmDiffModelProvider.getAllForProject(project)
    .map { OrmUnitsProvider.getForFramework(it.framework) }

  val field: ComboBox<OrmUnit>
    get() = childComponent

  /**
   * Name last passed to selectByPersistenceName; a reload falls back to it when nothing was
   * selected before clearing.
   */
  private var lastSelectedUnitName: String? = null
  /**
   * Set inside the background read action and read by the renderer, so it stays true until the
   * first load finishes.
   */
  private var isHibernateProject: Boolean = true

  fun init() {
    // The edit button appears if at least one provider reports its units as modifiable.
    if (ormUnitsProviders.any { it is OrmModifiableUnitsProvider && it.isUnitsModifiable }) {
      addAction(EditSelectedPersistenceUnitAction())
      setButtonIcon(AllIcons.Actions.Edit)
    } else {
      setButtonVisible(false)
    }

    updatePersistenceUnitItems()

    field.renderer = PersistenceUnitRenderer()
  }

  fun selectByPersistenceName(persistenceUnitName: String?) {
    lastSelectedUnitName = persistenceUnitName
    selectPersistenceUnit { it.name == persistenceUnitName }
  }

  fun selectByModule(module: Module): Any = selectPersistenceUnit { it.module == module }

  /**
   * Every matching item is selected in turn, so with several matches the last one stays selected;
   * no match leaves the selection as it was.
   */
  private inline fun selectPersistenceUnit(predicate: (OrmUnit) -> Boolean) {
    for (i in 0 until field.itemCount) {
      val unit = field.getItemAt(i)
      if (unit != null && predicate(unit)) {
        val currSelectedItem = getSelectedItemTyped(field)

        // clear first so that selecting the same item fires a change again
        if (currSelectedItem == unit) {
          field.selectedItem = null
        }

        setSelectedItemTyped(field, unit)
      }
    }
  }

  fun isSelectedPersistenceUnitEmpty(): Boolean {
    val selectedItemTyped = getSelectedItemTyped(field)
    // A missing selection counts as empty, as does a unit with no entities.
    return if (selectedItemTyped == null) true
    else selectedItemTyped.entities.isEmpty()
  }

  fun getPersistenceUnit(): OrmUnit? = getSelectedItemTyped(field)

  fun getPersistenceUnitName(): String? {
    return getSelectedItemTyped(field)?.name
  }

  /**
   * Listeners added here watch the combo box; button listeners go through addAction instead.
   */
  override fun addActionListener(listener: ActionListener?) {
    field.addActionListener(listener)
  }

  fun addAction(actionListener: ActionListener) {
    super.addActionListener(actionListener)
    // The key joins class name and hash code, so two instances of one action class give two
    // entries.
    actionIds += actionListener::class.java.name + actionListener.hashCode()
  }

  fun updatePersistenceUnitItems() {
    // Captured before removeAllItems, because clearing the items also clears the selection.
    val lastSelectedItem = getSelectedItemTyped(field)?.name

    field.removeAllItems()

    val action = ReadAction.nonBlocking<List<OrmUnit>> {
      isHibernateProject = DependenciesUtils.isHibernateProject(project)

      ormUnitsProviders.flatMap {
        it.getUnits(project)
      }
    }

    // ModalityState.any lets the items arrive even while a modal dialog is showing.
    action.finishOnUiThread(ModalityState.any()) { ormUnits ->
      ormUnits.forEach { field.addItem(it) }
      selectByPersistenceName(lastSelectedItem ?: lastSelectedUnitName)
    }.submit(AppExecutorUtil.getAppExecutorService())
  }

  private inner class PersistenceUnitRenderer : ColoredListCellRenderer<OrmUnit>() {
    override fun customizeCellRenderer(
      list: JList<out OrmUnit>,
      value: OrmUnit?,
      index: Int,
      selected: Boolean,
      hasFocus: Boolean
    ) {
      if (value == null) {
        return
      }

      icon = getOrmFrameworkIcon(value.ormFramework)

      append(value.presentableName)

      val moduleName = value.module?.name ?: return
      append(" ")
      append(moduleName, SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }

  fun getOrmFrameworkIcon(ormFramework: OrmFramework): Icon? = when {
    // JPA units show the Hibernate icon only in a Hibernate project; otherwise they get no icon.
    ormFramework == JpaOrmFramework -> if (isHibernateProject) {
      JpaIcons.Hibernate
    } else {
      null
    }
    else -> ormFramework.icon
  }

  inner class EditSelectedPersistenceUnitAction : ActionListener {
    override fun actionPerformed(e: ActionEvent?) {
      // A missing or non-modifiable selection does nothing; otherwise the matching provider edits
      // it and the callback reloads the list.
      val selectedUnit = getSelectedItemTyped(field) as? OrmModifiableUnit ?: return

      (ormUnitsProviders.first { it.framework == selectedUnit.ormFramework } as OrmModifiableUnitsProvider)
        .modifyUnit(selectedUnit) { updatePersistenceUnitItems() }
    }
  }
}
