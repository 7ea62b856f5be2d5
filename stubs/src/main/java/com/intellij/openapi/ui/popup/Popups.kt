// Stand-in for the IDE host (platform UI): list popups and message balloons (printed when there is no screen)
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.MessageType
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JList
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.HyperlinkListener

/**
 * When no screen exists or the owner is not showing, list popups print their items and balloons
 * print their text with tags stripped to standard output instead of appearing. A list item is
 * chosen here only by a mouse release over a row, whereas the IntelliJ Platform popup chooser also
 * accepts the keyboard.
 */
private fun canShow(c: Component?) = !GraphicsEnvironment.isHeadless() && c != null && c.isShowing

interface JBPopup {
  fun showUnderneathOf(component: Component)
  fun cancel()
}

interface Balloon {
  fun show(point: RelativePoint, position: Position)
  fun showInCenterOf(component: JComponent)
  fun hide()

  /**
   * Only two positions exist here; the IntelliJ Platform Balloon.Position also offers above and
   * atLeft.
   */
  enum class Position { below, atRight }
}

open class JBPopupFactory {
  fun createHtmlTextBalloonBuilder(html: String, type: MessageType, listener: HyperlinkListener?) = BalloonBuilder(html, type, listener)

  fun <T> createPopupChooserBuilder(items: List<T>) = PopupChooserBuilder(items)

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}

class PopupChooserBuilder<T>(private val items: List<T>) {
  private var mode = ListSelectionModel.SINGLE_SELECTION
  private var cellRenderer: ListCellRenderer<in T>? = null
  private var chosen: ((T) -> Unit)? = null

  fun setSelectionMode(selectionMode: Int) = apply { mode = selectionMode }
  fun setRenderer(renderer: ListCellRenderer<in T>) = apply { cellRenderer = renderer }
  fun setItemChosenCallback(callback: (T) -> Unit) = apply { chosen = callback }
  fun createPopup(): JBPopup = ListPopup(items, mode, cellRenderer, chosen)
}

private class ListPopup<T>(val items: List<T>, mode: Int, renderer: ListCellRenderer<in T>?, val chosen: ((T) -> Unit)?) : JBPopup {
  private val list = JList(java.util.Vector(items))
  private val menu = JPopupMenu()

  init {
    list.selectionMode = mode
    renderer?.let { list.cellRenderer = it }
    list.visibleRowCount = minOf(items.size.coerceAtLeast(1), 12)
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseReleased(e: MouseEvent) { if (list.locationToIndex(e.point) >= 0) choose() }
    })
    menu.layout = BorderLayout()
    menu.add(JScrollPane(list).apply { border = null })
  }

  private fun choose() {
    val item = list.selectedValue ?: return
    cancel()
    println("[popup] chosen: $item")
    chosen?.invoke(item)
  }

  override fun showUnderneathOf(component: Component) {
    if (canShow(component)) menu.show(component, 0, component.height) else println("[popup] " + items.joinToString(" | "))
  }

  override fun cancel() { menu.isVisible = false }
}

class BalloonBuilder(private val html: String, private val type: MessageType, private val listener: HyperlinkListener?) {
  private var hideOnClick = false
  private var hideOnKey = false

  fun setHideOnClickOutside(hide: Boolean) = apply { hideOnClick = hide }
  fun setHideOnKeyOutside(hide: Boolean) = apply { hideOnKey = hide }
  fun createBalloon(): Balloon = HtmlBalloon(html, type, listener, hideOnClick, hideOnKey)
}

private class HtmlBalloon(val html: String, val type: MessageType, listener: HyperlinkListener?, val hideOnClick: Boolean, val hideOnKey: Boolean) : Balloon {
  private val pane = JEditorPane("text/html", html).apply {
    isEditable = false
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    font = UIManager.getFont("Label.font")
    background = type.popupBackground
    border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(6, 8, 6, 8))
    listener?.let { addHyperlinkListener(it) }
  }
  private var popup: Popup? = null
  private val outside = AWTEventListener { e ->
    val inside = (e.source as? Component)?.let { SwingUtilities.isDescendingFrom(it, pane) } == true
    if (!inside && ((hideOnClick && e.id == MouseEvent.MOUSE_PRESSED) || (hideOnKey && e.id == KeyEvent.KEY_PRESSED))) hide()
  }

  private fun showAt(owner: Component, screen: Point) {
    if (!canShow(owner)) {
      println("[balloon $type] " + html.replace(Regex("<[^>]+>"), "").trim())
      return
    }
    hide()
    popup = PopupFactory.getSharedInstance().getPopup(owner, pane, screen.x, screen.y).also { it.show() }
    Toolkit.getDefaultToolkit().addAWTEventListener(outside, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
  }

  override fun show(point: RelativePoint, position: Balloon.Position) {
    val p = point.screenPoint
    val size = pane.preferredSize
    when (position) {
      Balloon.Position.below -> p.translate(-size.width / 2, 6)
      Balloon.Position.atRight -> p.translate(10, -size.height / 2)
    }
    showAt(point.component, p)
  }

  override fun showInCenterOf(component: JComponent) {
    val size = pane.preferredSize
    showAt(component, RelativePoint(component, Point((component.width - size.width) / 2, (component.height - size.height) / 2)).screenPoint)
  }

  override fun hide() {
    popup?.hide()
    popup = null
    Toolkit.getDefaultToolkit().removeAWTEventListener(outside)
  }
}
