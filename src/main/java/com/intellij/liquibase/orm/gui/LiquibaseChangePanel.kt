package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.ui.editor.PreviewTextEditor
import com.intellij.jpa.jpb.model.util.XmlHelper
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.psi.xml.XmlTag

import javax.swing.tree.DefaultMutableTreeNode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiquibaseChangePanel(dialog: ChangeLogPreviewDialog, changeNode: DefaultMutableTreeNode) : AbstractChangePanel(dialog, changeNode) {

    /**
     * Builds the change panel and the preview editor for the tree node's TagModel.
     */
    override suspend fun init() {
        val changeModel = changeNode.userObject as TagModel
        // A null source is shown as empty text.
        val source = dialog.collectChangeSource(changeModel).orEmpty()
        val xmlFileEditor = dialog.getTextEditor(source)

        // The tag is read inside a write action. The panel stays null when the tag is missing or
        // the node sits under the "Ignored" group.
        val topPanel = edtWriteAction {
            changeModel.xmlTag?.takeIf {
                (changeNode.parent as? DefaultMutableTreeNode)?.userObject != "Ignored"
            }?.let { xmlTag ->
                val tagName = changeModel.tagName
                when (tagName) {
                    "addNotNullConstraint" -> LiquibaseAddNotNullConstraintPanel(dialog, xmlFileEditor, xmlTag)
                    else -> createAntagonistChangePanel(tagName)
                }
            }
        }
        // Finishes setup on the EDT, with or without a top panel.
        withContext(Dispatchers.EDT) { init(topPanel, xmlFileEditor) }
    }
}

private fun PreviewTextEditor.updateByTag(xmlTag: XmlTag, dialog: ChangeLogPreviewDialog) {
    val xmlSource = xmlTag.text
    val fileType = dialog.fileType
    // Blank tag text is passed through unformatted.
    text = if (xmlSource.isNullOrBlank()) {
        xmlSource
    } else if (fileType != null && fileType != LiquibaseFileType.XML) {
        val changeModel = ChangeModel(xmlTag, LiquibaseChange.DangerLevel.SAFE)
        ChangeLogWriterEP.getInstance(dialog.project, fileType)
            .collectChangeSource(changeModel, dialog.database, null)
    } else {
        XmlHelper.reformatXmlSource(dialog.project, xmlSource)
    }
}
