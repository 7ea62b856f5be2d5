@file:JvmName("DatabaseVersioningConfigurableKt")

package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.jpa.jpb.model.core.msg.JpaModelBundle
import com.intellij.jpa.jpb.model.core.util.contextHelpCell
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.ui.dsl.builder.Row

/**
 * Adds a help cell explaining the changelog Velocity template, linking to helpUrl.
 */
fun Row.velocityContextHelpCell(helpUrl: String) {
    contextHelpCell(
        JpaModelBundle.message("velocity.template"),
        LiquibaseResourceBundle.message("changelog.velocity.template.description"),
        helpUrl
    )
}
