// Stand-in for the IDE host (platform UI): gaps around a component
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  companion object {
    @JvmField val EMPTY = UnscaledGaps()
  }
}
