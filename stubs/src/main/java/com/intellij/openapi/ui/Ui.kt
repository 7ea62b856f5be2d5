// Stand-in for the IDE host (platform UI): dialog helpers, labelled components, message boxes
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.LayoutManager
import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

/**
 * Messages.showWarningDialog here prints the warning to standard output and opens a JOptionPane
 * only when a screen exists and STUB_IDE_AUTO is unset; the IntelliJ Platform shows its own dialog
 * instead.
 */
class ValidationInfo @JvmOverloads constructor(@JvmField val message: String, @JvmField val component: JComponent? = null)

open class DialogPanel(layout: LayoutManager?) : JPanel(layout)

class LabeledComponent<C : JComponent>(val component: C, text: String, labelConstraints: String = BorderLayout.NORTH) :
  JPanel(BorderLayout(6, 2)) {
  init {
    add(JLabel(text).also { it.labelFor = component }, labelConstraints)
    add(component, BorderLayout.CENTER)
  }

  companion object {
    @JvmStatic fun <C : JComponent> create(component: C, text: String, labelConstraints: String): LabeledComponent<C> =
      LabeledComponent(component, text, labelConstraints)
  }
}

class MessageType private constructor(val name: String, val popupBackground: Color) {
  override fun toString() = name

  companion object {
    @JvmField val ERROR = MessageType("ERROR", Color(0xFF, 0xDC, 0xDC))
    @JvmField val WARNING = MessageType("WARNING", Color(0xFF, 0xF5, 0xCC))
  }
}

object Messages {
  @JvmStatic fun showWarningDialog(project: Project?, message: String, title: String) {
    println("[message WARNING] $title: $message")
    if (!GraphicsEnvironment.isHeadless() && System.getenv("STUB_IDE_AUTO") == null) JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE)
  }
}

open class ComboBoxTableRenderer<T>(values: Array<T>) : DefaultCellEditor(JComboBox<T>(values)), TableCellRenderer {
  private val label = DefaultTableCellRenderer()

  fun withClickCount(count: Int): ComboBoxTableRenderer<T> {
    clickCountToStart = count
    return this
  }

  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
    label.getTableCellRendererComponent(table, value?.toString() ?: "", isSelected, hasFocus, row, column)
}
