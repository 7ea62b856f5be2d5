// Stand-in for the IDE host (platform UI): the IDE's tree component
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeModel

open class Tree @JvmOverloads constructor(model: TreeModel = DefaultTreeModel(DefaultMutableTreeNode())) : JTree(model)
