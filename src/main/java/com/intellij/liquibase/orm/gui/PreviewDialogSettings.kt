package com.intellij.liquibase.orm.gui

/** Options of the changelog preview; withDnD lets changes and change sets be dragged in the tree. */
data class PreviewDialogSettings(val withDnD: Boolean = true)
