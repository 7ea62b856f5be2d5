// Stand-in for the IDE host (platform): opens a URL in the desktop browser, or prints it when there is none
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic fun browse(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) runCatching { Desktop.getDesktop().browse(URI(url)); return }
    println("[browse] $url")
  }
}
