// Stand-in for the IDE host (platform UI): small UI helpers (colours, icons, combo boxes, table editing)
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Only holds the component a click came from, unlike the platform class, which is an action.
 */
open class AnActionButton(val contextComponent: JComponent) {
  val preferredPopupPoint: RelativePoint get() = RelativePoint(contextComponent, Point(0, contextComponent.height))
}

fun interface AnActionButtonRunnable {
  fun run(button: AnActionButton)
}

/**
 * project and fileType are ignored here. This is a plain editable JComboBox whose text field
 * copies every edit into document, but later changes to document never reach the field. The
 * platform combo instead edits the document in an IDE editor.
 */
class EditorComboBox(private val document: Document, project: Project, fileType: FileType) : JComboBox<String>() {
  private val textField get() = editor.editorComponent as JTextField

  init {
    setEditable(true)
    textField.text = document.text
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = sync()
      override fun removeUpdate(e: DocumentEvent) = sync()
      override fun changedUpdate(e: DocumentEvent) = sync()
    })
  }

  private fun sync() = document.setText(textField.text)

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  fun setHistory(history: Array<String>) {
    val current = text
    model = DefaultComboBoxModel(history)
    text = current
  }
}

class EnumComboBoxModel<E : Enum<E>>(enumClass: Class<E>) : DefaultComboBoxModel<E>(enumClass.enumConstants)

object JBColor {
  @JvmStatic fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color(0xC4C4C4)
}

class LayeredIcon(layerCount: Int) : Icon {
  private val icons = arrayOfNulls<Icon>(layerCount)
  private val places = IntArray(layerCount) { SwingConstants.NORTH_WEST }

  fun setIcon(icon: Icon?, layer: Int) = setIcon(icon, layer, SwingConstants.NORTH_WEST)

  fun setIcon(icon: Icon?, layer: Int, constraint: Int) {
    icons[layer] = icon
    places[layer] = constraint
  }

  override fun getIconWidth() = icons.maxOfOrNull { it?.iconWidth ?: 0 } ?: 0

  override fun getIconHeight() = icons.maxOfOrNull { it?.iconHeight ?: 0 } ?: 0

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    icons.forEachIndexed { i, icon ->
      icon ?: return@forEachIndexed
      val dx = when (places[i]) {
        SwingConstants.WEST, SwingConstants.NORTH_WEST, SwingConstants.SOUTH_WEST -> 0
        SwingConstants.EAST, SwingConstants.NORTH_EAST, SwingConstants.SOUTH_EAST -> iconWidth - icon.iconWidth
        else -> (iconWidth - icon.iconWidth) / 2
      }
      val dy = when (places[i]) {
        SwingConstants.NORTH, SwingConstants.NORTH_WEST, SwingConstants.NORTH_EAST -> 0
        SwingConstants.SOUTH, SwingConstants.SOUTH_WEST, SwingConstants.SOUTH_EAST -> iconHeight - icon.iconHeight
        else -> (iconHeight - icon.iconHeight) / 2
      }
      icon.paintIcon(c, g, x + dx, y + dy)
    }
  }
}

object TableUtil {
  @JvmStatic fun editCellAt(table: JTable, row: Int, column: Int): Boolean {
    if (!table.editCellAt(row, column)) return false
    table.scrollRectToVisible(table.getCellRect(row, column, true))
    table.editorComponent?.requestFocusInWindow()
    return true
  }
}
