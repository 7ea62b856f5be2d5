// Stand-in for the IDE host (platform): an ordered class path
package com.intellij.util

import java.io.File

class PathsList {
  private val paths = LinkedHashSet<String>()
  fun add(path: String) { if (path.isNotEmpty()) paths.add(path) }
  val pathList: List<String> get() = paths.toList()
  val pathsString: String get() = paths.joinToString(File.pathSeparator)
  val isEmpty: Boolean get() = paths.isEmpty()
  override fun toString() = pathsString
}
