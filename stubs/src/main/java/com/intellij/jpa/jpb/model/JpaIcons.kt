// Stand-in for the IDE host (JPA model): the JPA model's icons, drawn in code
package com.intellij.jpa.jpb.model

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object JpaIcons {
  @JvmField
  val Hibernate: Icon = LetterIcon("H", Color(0x59, 0x66, 0x6C))
}

class LetterIcon(private val letter: String, private val color: Color) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    g.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4)
    g.color = Color.WHITE
    val fm = g.fontMetrics
    g.drawString(letter, x + 8 - fm.stringWidth(letter) / 2, y + 8 + (fm.ascent - fm.descent) / 2)
  }

  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
}
