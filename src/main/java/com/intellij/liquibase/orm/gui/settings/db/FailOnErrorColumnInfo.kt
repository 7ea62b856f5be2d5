/*
 * Table column that shows and edits a template's failOnError flag as a checkbox, treating a
 * missing value as true.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.orm.config.ChangesetTemplateConfig

import java.awt.event.ActionEvent

class FailOnErrorColumnInfo(private val panel: LiquibaseChangesetTemplatesPanel) :
    LiquibaseChangesetTemplatesPanel.CheckBoxColumnInfo("failOnError") {

    override fun valueOf(item: ChangesetTemplateConfig?): Boolean {
        return item?.failOnError != false
    }

    override fun setValue(item: ChangesetTemplateConfig?, value: Boolean?) {
        // Listeners fire before the new value is stored, so they still see the old flag.
        panel.actionListeners.forEach { it.actionPerformed(ActionEvent(item, 0, "")) }
        item?.failOnError = value ?: true
    }

}
