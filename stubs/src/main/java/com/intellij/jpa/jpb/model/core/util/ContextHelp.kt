// Stand-in for the IDE host (JPA model): a "?" help cell in a settings row: tooltip with the description, click opens the help URL
package com.intellij.jpa.jpb.model.core.util

import com.intellij.ide.BrowserUtil
import com.intellij.ui.dsl.builder.Row
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

fun Row.contextHelpCell(title: String, description: String, helpUrl: String) {
  val label = JLabel("?").apply {
    toolTipText = "<html><b>$title</b><br>$description<br><i>$helpUrl</i></html>"
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = BrowserUtil.browse(helpUrl)
    })
  }
  cell(label)
}
