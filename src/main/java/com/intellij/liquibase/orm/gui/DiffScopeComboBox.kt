/*
 * Shows a combo box of DiffScope values with an edit button that is visible only while
 * SelectedEntities is chosen. Choosing that scope first rebuilds the entity selection from the
 * files stored on the scope. If that gives nothing, a background read maps entity names to parent
 * names, and a dialog then opens on the UI thread. The fields selectedEntities, puEntities and
 * lastSelectedItem carry state between the listeners, updateByPU/updateByPuAsync and the dialog.
 * The renderer shows how many files were picked against the unit's entity count.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.jpa.jpb.model.orm.model.OrmUnit
import com.intellij.jpa.jpb.model.ui.getSelectedItemTyped
import com.intellij.jpa.jpb.model.ui.setSelectedItemTyped
import com.intellij.jpa.jpb.model.util.OrmUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiManager
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.event.ItemEvent
import javax.swing.JList

class DiffScopeComboBox(
    val project: Project,
    var persistenceUnit: OrmUnit?
) : ComponentWithBrowseButton<ComboBox<DiffScope>>(ComboBox<DiffScope>(), null)
{

    private val combo: ComboBox<DiffScope> get() = this.childComponent
    var lastSelectedItem: DiffScope? = DiffScope.AllPlaces
    var selectedEntities: Set<OrmEntity> = emptySet()

    /**
     * Written by the update methods and read inside the non-blocking read action on a pooled
     * thread, so writes must be visible across threads.
     */
    @Volatile
    private var puEntities: List<OrmEntity>? = null

    init {
        DiffScope.entries.forEach(combo::addItem)
        buttonIcon = AllIcons.Actions.Edit
        isButtonVisible = false
        combo.addItemListener { event ->
            if (event.stateChange == ItemEvent.SELECTED) {
                val isSelectedScope = event.item === DiffScope.SelectedEntities
                isButtonVisible = isSelectedScope
                // Only an empty selection triggers a rebuild; an existing selection is kept as is.
                if (isSelectedScope && selectedEntities.isEmpty()) {
                    selectedEntities = DiffScope.SelectedEntities.customScopeFiles
                        .flatMap {
                            when (val classList =
                                (PsiManager.getInstance(project).findFile(it) as? PsiClassOwner)?.classes) {
                                null -> emptyList()
                                else -> classList.mapNotNull(OrmUtil::getOrmEntityForPsiClass)
                            }
                        }.toSet()
                    if (selectedEntities.isEmpty()) {
                        // Closes the popup before the dialog opens, since the dialog result
                        // arrives later on the UI thread.
                        combo.isPopupVisible = false
                        getSelectedEntitiesList {
                            val customScopeFiles = it.mapNotNull { entity ->
                                entity.classPsiPointer?.containingFile?.virtualFile
                            }
                            // The file list is stored on the DiffScope value itself, which is
                            // where the renderer reads its count.
                            getSelectedItemTyped(childComponent)?.customScopeFiles = customScopeFiles
                            // Nothing chosen in the dialog: fall back to the previous scope
                            if (customScopeFiles.isEmpty()) {
                                // The takeIf keeps the fallback from re-selecting
                                // SelectedEntities; a null or SelectedEntities previous item falls
                                // back to AllPlaces.
                                setSelectedItemTyped(
                                    childComponent,
                                    lastSelectedItem?.takeIf { lastSelectedItem != DiffScope.SelectedEntities }
                                        ?: DiffScope.AllPlaces
                                )
                            }
                        }
                    }
                }
                lastSelectedItem = getSelectedItemTyped(childComponent)
            }
        }

        addActionListener {
            // The edit button reopens the dialog only while SelectedEntities is current; for other
            // scopes it just repaints.
            if (getSelectedItemTyped(childComponent) === DiffScope.SelectedEntities) {
                getSelectedEntitiesList { setCustomScopeFilesOf(it) }
            }
            combo.repaint()
        }

        // A count of 0 makes the renderer print only the number of files until updateByPU supplies
        // the unit size.
        combo.setRenderer(MyRenderer(0))
    }

    fun updateByPU(newPersistenceUnit: OrmUnit?) {
        this.persistenceUnit = newPersistenceUnit
        // A null unit returns here after persistenceUnit is already set, leaving puEntities, the
        // selection and the renderer unchanged.
        this.puEntities = newPersistenceUnit?.entities ?: return

        // Drops entities that are not in the new unit, then adds back each survivor's parent
        // chain.
        selectedEntities = selectedEntities.toMutableSet()
            .apply { removeIf { !puEntities!!.contains(it) } }
            .let(::getEntitiesWithParents)
        combo.renderer = MyRenderer(puEntities!!.size)
        combo.repaint()
    }

    suspend fun updateByPuAsync(newPersistenceUnit: OrmUnit?) {
        // A null unit clears puEntities, so the filter below runs against an empty list and
        // empties the selection.
        readAction { puEntities = newPersistenceUnit?.entities }
        val selectedEntities = readAction {
            this.selectedEntities.filter { it in (puEntities.orEmpty()) }
                .let(::getEntitiesWithParents)
        }

        // Both fields are assigned together on the EDT after the read actions finish.
        withContext(Dispatchers.EDT) {
            this@DiffScopeComboBox.persistenceUnit = newPersistenceUnit
            this@DiffScopeComboBox.selectedEntities = selectedEntities
        }
    }

    // Collects the entities together with their chains of parent entities
    private fun getEntitiesWithParents(entities: Collection<OrmEntity>): Set<OrmEntity> {
        return LinkedHashSet<OrmEntity>().apply {
            for (entity in entities) {
                var current: OrmEntity? = entity
                // add returns false for an entity already collected, which ends the walk. With B
                // and C both under A, input [B, C] gives B, A, C, and C's walk stops at A.
                while (current != null && add(current)) {
                    current = current.parent
                }
            }
        }
    }

    fun setSearchScope(
        diffScope: DiffScope,
        selectedEntities: List<OrmEntity>,
    ) {
        this.lastSelectedItem = diffScope
        // selectedEntities keeps only the given entities, while the scope's files below also
        // include their parents.
        this.selectedEntities = selectedEntities.toSet()
        setSelectedItemTyped(childComponent, diffScope)
        getSelectedItemTyped(childComponent)?.customScopeFiles =
            getEntitiesWithParents(selectedEntities).mapNotNull { entity ->
                entity.classPsiPointer?.containingFile?.virtualFile
            }
    }

    private fun getSelectedEntitiesList(onChosen: (List<OrmEntity>) -> Unit) {
        // Keys are qualified class names, or the entity name when there is no class. Values are
        // the parent's qualified name. With duplicate keys, associate keeps the last pair.
        ReadAction.nonBlocking<Map<String?, String?>> {
            puEntities?.associate { entity ->
                (entity.classPsiPointer?.element?.qualifiedName ?: entity.name) to
                        entity.parent?.classPsiPointer?.element?.qualifiedName
            } ?: emptyMap()
        }.coalesceBy(this, "getSelectedEntitiesList")
            .finishOnUiThread(ModalityState.stateForComponent(this)) { showCustomScopeDialog(onChosen, it) }
            .submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun setCustomScopeFilesOf(entities: List<OrmEntity>) {
        getSelectedItemTyped(childComponent)?.customScopeFiles =
            entities.mapNotNull { entity -> entity.classPsiPointer?.containingFile?.virtualFile }
        combo.repaint()
    }

    /**
     * Pairs with a null key or null parent are dropped, so entities without a parent are absent
     * from the dialog's map.
     */
    private fun showCustomScopeDialog(onChosen: (entities: List<OrmEntity>) -> Unit, parentMap: Map<String?, String?>) {
        val entities = CustomEntityScopeDialog(
            project, persistenceUnit, puEntities, selectedEntities, parentMap.mapNotNull { (k, v) -> if (k != null && v != null) k to v else null }.toMap()
        ).showAndGetResult()

        // An empty dialog result keeps the previous selection, but onChosen still runs so the
        // caller can fall back.
        if (entities.isNotEmpty()) {
            selectedEntities = entities.toSet()
        }
        onChosen(entities)
    }

    /** The scope's name; SelectedEntities also shows how many of the unit's entities it holds. */
    class MyRenderer(private val entityCount: Int) : ColoredListCellRenderer<DiffScope>() {
        override fun customizeCellRenderer(list: JList<out DiffScope>, value: DiffScope?, index: Int, selected: Boolean, hasFocus: Boolean) {
            value ?: return
            append(value.presentableName)
            // The count appears only for SelectedEntities with stored files, e.g. 3 files in a
            // 10-entity unit render as "3 of 10".
            if (value == DiffScope.SelectedEntities && value.customScopeFiles.isNotEmpty()) {
                val count = value.customScopeFiles.size
                append(if (entityCount > 0) " $count of $entityCount" else " $count", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
    }
}
