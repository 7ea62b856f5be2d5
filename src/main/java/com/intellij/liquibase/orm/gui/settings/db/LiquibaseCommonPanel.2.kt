package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy
import com.intellij.jpa.jpb.model.ui.entity.SGroupCombo
import com.intellij.jpa.jpb.model.util.JpaUtils
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.openapi.project.Project
import com.intellij.psi.util.ClassUtil
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer

import javax.swing.ListCellRenderer

/**
 * Null item value means no explicit strategy and shows a grey hint; otherwise the simple class
 * name is shown, followed by its package in grey.
 */
fun createNameStrategyRender(project: Project): ListCellRenderer<SGroupCombo.ListItem<String>> {
  return listCellRenderer("") {
    if (value.separator != null) {
      separator {
        text = value.separator!!
      }
    }

    // Shadows the receiver's value: from here on, value is the inner String, not the ListItem.
    val value = value.value
    if (value == null) {
      // In Ultimate the hint refers to the persistence unit's strategy instead of naming the
      // project default.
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
      text(ClassUtil.extractClassName(value))
      text(ClassUtil.extractPackageName(value)) {
        foreground = greyForeground
      }
    }
  }
}
