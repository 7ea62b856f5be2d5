// Stand-in for the IDE host (platform UI): a panel with BorderLayout and fluent add methods
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class BorderLayoutPanel @JvmOverloads constructor(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(hgap, vgap)) {
  fun addToTop(component: JComponent) = apply { add(component, BorderLayout.NORTH) }
  fun addToCenter(component: JComponent) = apply { add(component, BorderLayout.CENTER) }
}
