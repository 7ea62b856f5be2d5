/*
 * Edits a table cell holding a Java type name through a combo box backed by a Java type code
 * fragment. Each time editing starts, the dropdown history is rebuilt from the non-primitive basic
 * datatypes with the cell's current value first. The typed text becomes the cell value, or null
 * when it is blank.
 */
package com.intellij.liquibase.orm.gui.settings.db

import com.intellij.ide.highlighter.JavaFileType
import com.intellij.jpa.jpb.model.core.util.TypeVisibilityChecker
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaCodeFragmentFactory
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.EditorComboBox
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.table.TableCellEditor

internal class JavaTypeCellEditor(project: Project) : AbstractCellEditor(), TableCellEditor {
    private val typeCodeFragment = JavaCodeFragmentFactory.getInstance(project)
        .createTypeCodeFragment("", null, true, 1)
        .apply {
            visibilityChecker = TypeVisibilityChecker()
        }
    private val documentManager = PsiDocumentManager.getInstance(project)
    /**
     * The fragment's document is fetched inside a read action, as PSI access requires, and the !!
     * assumes a document exists for the fragment.
     */
    private val document = ReadAction.compute<Document, Throwable> { documentManager.getDocument(typeCodeFragment)!! }
    private val javaTypeField = EditorComboBox(document, project, JavaFileType.INSTANCE)
        .apply { setHistory(createJavaTypeHistory(null)) }

    override fun getCellEditorValue(): Any? {
        return javaTypeField.text.takeIf { it.isNotBlank() }
    }

    override fun getTableCellEditorComponent(table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
        val text = value?.toString()
        // The history is rebuilt for each edit, so the value of the cell being edited leads the
        // list.
        javaTypeField.setHistory(createJavaTypeHistory(text))
        javaTypeField.text = text ?: ""
        return javaTypeField
    }

    // Non-primitive basic types, with the current value (if any) moved to the top
    private fun createJavaTypeHistory(currentValue: String?): Array<String> {
        val historyList = Datatypes.BasicDatatype.values()
            .filter { !it.isPrimitive }
            .map { it.fqn }
            .toMutableList()
        // A value already in the list moves to index 0 without being duplicated. A value not in
        // the list is inserted at the front, which grows the list by one.
        if (!currentValue.isNullOrBlank()) {
            historyList.remove(currentValue)
            historyList.add(0, currentValue)
        }
        return historyList.toTypedArray()
    }
}
