/*
 * Settings panel that stacks a titled changes list above an exclude list and keeps them in step
 * with the project's LiquibaseChangesConfig. loadFromState re-initialises both sub-panels,
 * saveToState writes their current contents back into the shared config, and isModified reports a
 * change if the base class or either sub-panel does.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xml.util.XmlStringUtil

import java.awt.BorderLayout

import javax.swing.JLabel

class LiquibaseChangesAndExcludePanel(project: Project) : LiquibasePanel(project), Disposable {

    private val liquibaseChangePanel = LiquibaseChangesPanel(project)

    private val excludeChangePanel = ExcludeChangePanel(project)

    private val state = LiquibaseChangesConfig.getInstance(project)

    init {
        // A vertical gap of 8 separates the titled changes block in the north from the exclude
        // panel, which takes the remaining centre space.
        layout = BorderLayout(0, 8)
        add(BorderLayoutPanel(0, 4).apply {
            add(JLabel(XmlStringUtil.wrapInHtml(LiquibaseResourceBundle.message("settings.changes.title"))), BorderLayout.NORTH)
            add(liquibaseChangePanel, BorderLayout.CENTER)
        }, BorderLayout.NORTH)

        add(excludeChangePanel, BorderLayout.CENTER)
    }

    override fun saveToState() {
        // Each wrapper is turned into a change through buildAndSaveLiquibaseChange, and the result
        // replaces the stored list as a fresh mutable list.
        state.liquibaseChanges = liquibaseChangePanel.liquibaseWrapperChanges
            .map { it.buildAndSaveLiquibaseChange() }
            .toMutableList()
        state.excludeChanges = excludeChangePanel.values.toMutableList()
    }

    override fun loadFromState() {
        liquibaseChangePanel.init()
        excludeChangePanel.init()
    }

    override fun isModified(): Boolean =
        super.isModified()
            || liquibaseChangePanel.liquibaseWrapperChanges.any { it.hasChanged() }
            || excludeChangePanel.isModified()

    override fun dispose() {
        Disposer.dispose(liquibaseChangePanel)
    }

    companion object {
        const val DISPLAY_NAME = "Liquibase Diff Changes"
    }
}
