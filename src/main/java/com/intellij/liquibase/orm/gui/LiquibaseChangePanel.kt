/*
 * Builds the detail panel for one Liquibase change in the changelog preview dialog: the change's
 * source goes into a preview editor, with an optional panel above it chosen by tag name. For
 * addNotNullConstraint that panel edits defaultNullValue, and each edit writes the PSI tag and
 * then redraws the preview through updateByTag.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.ui.editor.PreviewTextEditor
import com.intellij.jpa.jpb.model.util.XmlHelper
import com.intellij.liquibase.core.LiquibaseFileType
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.extension.ChangeLogWriterEP
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.util.Computable
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.components.JBLabel
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import javax.swing.tree.DefaultMutableTreeNode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiquibaseChangePanel(dialog: ChangeLogPreviewDialog, changeNode: DefaultMutableTreeNode) : AbstractChangePanel(dialog, changeNode) {

    override suspend fun init() {
        // The node's user object must be a TagModel; any other type makes this cast throw.
        val changeModel = changeNode.userObject as TagModel
        val source = dialog.collectChangeSource(changeModel).orEmpty()
        val xmlFileEditor = dialog.getTextEditor(source)

        // The top panel is null when the change has no XML tag or its parent node's user object is
        // "Ignored", so ignored changes show only the preview.
        val topPanel = edtWriteAction {
            changeModel.xmlTag?.takeIf {
                (changeNode.parent as? DefaultMutableTreeNode)?.userObject != "Ignored"
            }?.let { xmlTag ->
                val tagName = changeModel.tagName
                // Only addNotNullConstraint gets an editing panel here; every other tag name goes
                // to createAntagonistChangePanel.
                when (tagName) {
                    "addNotNullConstraint" -> LiquibaseAddNotNullConstraintPanel(dialog, xmlFileEditor, xmlTag)
                    else -> createAntagonistChangePanel(tagName)
                }
            }
        }
        // The Swing layout is finished on the EDT, passing the top panel even when it is null.
        withContext(Dispatchers.EDT) { init(topPanel, xmlFileEditor) }
    }
}

/**
 * Redraws the preview from the tag's current text. Null or blank text is shown unchanged. A
 * non-XML file type renders the tag through that type's ChangeLogWriterEP, wrapped in a
 * ChangeModel marked SAFE. A null or XML file type reformats the raw XML.
 */
private fun PreviewTextEditor.updateByTag(xmlTag: XmlTag, dialog: ChangeLogPreviewDialog) {
    val xmlSource = xmlTag.text
    val fileType = dialog.fileType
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

/**
 * Intention for addNotNullConstraint: the value that existing NULLs get (defaultNullValue), so the
 * constraint can be added to a table that has rows. Each edit updates the tag and the preview.
 */
class LiquibaseAddNotNullConstraintPanel(dialog: ChangeLogPreviewDialog, editor: PreviewTextEditor, tag: XmlTag) : JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)) {
    init {
        // The field starts from the tag's current defaultNullValue, or is empty when the attribute
        // is absent.
        val valueField = JTextField(tag.getAttributeValue("defaultNullValue").orEmpty(), 20)
        add(JBLabel().apply { icon = AllIcons.Actions.IntentionBulb })
        add(JBLabel(LiquibaseResourceBundle.messageWithColon("default.null.value")))
        add(valueField)
        valueField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = update()
            override fun removeUpdate(e: DocumentEvent) = update()
            override fun changedUpdate(e: DocumentEvent) = update()

            private fun update() {
                // Blank input is passed on as null rather than as an empty string.
                val value = valueField.text.takeIf { it.isNotBlank() }
                // The PSI change runs in a write command action, and the preview is redrawn after
                // it so that it reads the updated tag.
                WriteCommandAction.runWriteCommandAction(dialog.project, Computable { tag.setAttribute("defaultNullValue", value) })
                editor.updateByTag(tag, dialog)
            }
        })
    }
}
