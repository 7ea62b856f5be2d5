// Stand-in for the IDE host (platform UI): basic Swing components (labels, check boxes, text fields, drop-down link)
package com.intellij.ui.components

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField

open class JBLabel @JvmOverloads constructor(text: String = "") : JLabel(text)

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns), ComponentWithEmptyText {
  override val emptyText: StatusText = StatusText(this)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty()) emptyText.paint(g, Rectangle(insets.left, 0, width - insets.left - insets.right, height), false)
  }
}

class DropDownLink(text: String, private val popupBuilder: (DropDownLink) -> JBPopup) : JButton("$text \u25BE") {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    isFocusPainted = false
    // A fixed blue, unlike the platform link colour, which follows the current theme.
    foreground = Color(0x28, 0x6B, 0xC8)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener { popupBuilder(this).showUnderneathOf(this) }
  }
}
