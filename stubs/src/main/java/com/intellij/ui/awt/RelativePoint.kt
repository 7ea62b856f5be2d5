// Stand-in for the IDE host (platform UI): a point relative to a component
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }
}
