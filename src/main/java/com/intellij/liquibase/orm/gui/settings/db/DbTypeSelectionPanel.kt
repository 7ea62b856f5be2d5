/*
 * Builds a grid of database-type checkboxes, one per main type, grouped into sub-panels of
 * columnComponentCount entries each, and syncs their states with a DatabaseMigrationState. The
 * checkbox map filled while content is built is the state shared by every other method. Because
 * content is built during construction, the map is complete before commit, addActionListener,
 * setSelectedDbIds or isAnySelected can run. commit enables infos for checked types, adds missing
 * ones, and disables every other info.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.util.JpaUiUtil
import com.intellij.liquibase.orm.config.DatabaseInfo
import com.intellij.liquibase.orm.config.DatabaseMigrationState
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel

import java.awt.event.ActionListener

import javax.swing.JCheckBox

import kotlin.math.min

class DbTypeSelectionPanel(
  selectedTypes: List<DbType> = emptyList(),
  private val columnComponentCount: Int = 4
) {

  private val dbTypeCheckBoxMap = mutableMapOf<DbType, JCheckBox>()

  val content: DialogPanel = panel {
    val dbTypes = DbType.getUniqueMainTypes()
    row {
      // If there are no types, lastIndex is -1, the range is empty and no sub-panels are created.
      val lastIndex = dbTypes.size - 1
      (0..lastIndex step columnComponentCount).forEach {
        panel {
          // min trims the last group: with 10 types and a count of 4, the starts are 0, 4 and 8,
          // so the last group holds indices 8 and 9.
          val toIndex = min(it + columnComponentCount, dbTypes.size)
          (it until toIndex).forEach { i ->
            val dbType = dbTypes[i]
            val databaseLabel = JBLabel(dbType.id).apply {
              icon = JpaUiUtil.getDbTypeIcon(dbType)
            }
            val jbCheckBox = JBCheckBox()
            if (selectedTypes.contains(dbType)) {
              jbCheckBox.isSelected = true
            }

            row {
              cell(databaseLabel).gap(RightGap.SMALL)
              cell(jbCheckBox).align(AlignX.RIGHT)
            }
            dbTypeCheckBoxMap[dbType] = jbCheckBox
          }
        }
      }
      cell()
    }
  }

  fun commit(migrationState: DatabaseMigrationState) {
    // mutableMapOf keeps insertion order, so this list follows the order of getUniqueMainTypes.
    val selectedTypes = dbTypeCheckBoxMap.filter { it.value.isSelected }.map { it.key }
    val databaseInfos = migrationState.databaseInfos
    selectedTypes.forEach { dbType ->
      val foundDatabaseInfo = databaseInfos.find { it.dbmsId == dbType.id }

      foundDatabaseInfo?.let { configurationDatabaseInfo ->
        configurationDatabaseInfo.enabled = true
      } ?: run {
        val configurationDatabaseInfo = DatabaseInfo().apply {
          dbmsId = dbType.id
          enabled = true
        }
        databaseInfos.add(configurationDatabaseInfo)
      }
    }

    // Infos for ids that have no checkbox in this panel are also disabled here.
    val notSelected = databaseInfos.filter { !selectedTypes.map { it.id }.contains(it.dbmsId) }
    notSelected.forEach { it.enabled = false }
  }

  fun addActionListener(listener: ActionListener) {
    dbTypeCheckBoxMap.values.forEach { c ->
      c.addActionListener(listener)
    }
  }

  /**
   * Ids that match no checkbox are ignored, and every checkbox whose id is not listed is cleared.
   */
  fun setSelectedDbIds(selectedDatabaseIds: List<String>) {
    dbTypeCheckBoxMap.forEach { e ->
      e.value.isSelected = selectedDatabaseIds.firstOrNull { it == e.key.id } != null
    }
  }

  /**
   * Returns false when the map is empty, even though any() alone would already do so.
   */
  fun isAnySelected(): Boolean {
    return dbTypeCheckBoxMap.isNotEmpty() && dbTypeCheckBoxMap.any { it.value.isSelected }
  }

}
