// Stand-in for the IDE host (platform UI): gutter icon placement
package com.intellij.openapi.editor.markup

abstract class GutterIconRenderer {
  enum class Alignment { LEFT, RIGHT, CENTER }
}
