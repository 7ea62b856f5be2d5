// Stand-in for the IDE host (platform): a node of a structure tree (its element and parent node)
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class NodeDescriptor<E>(val project: Project?, val parentDescriptor: NodeDescriptor<*>?) {
  abstract val element: E
  override fun toString() = element.toString()
}
