/*
 * Draws changelog tree rows from the user object held in each node. Each row gets its text, a
 * grayed kind suffix and an icon. Changelogs, changesets, rollbacks, preconditions and changes are
 * told apart by type, an "Ignored" group node by its string, and anything else by its toString.
 * Subclasses can change the suffix shown after a change.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.icons.AllIcons
import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.core.LiquibaseIcons
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.LayeredIcon
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

open class DefaultChangeLogTreeCellRender : ColoredTreeCellRenderer() {
  override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {

    // Values that are not mutable tree nodes render as an empty row.
    if (value !is DefaultMutableTreeNode) return

    when (val userObject = value.userObject) {
      is ChangeLogModel -> {
        this.append(userObject.fileName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        this.append(" dbChangeLog", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        this.icon = LiquibaseIcons.Changelog
      }
      is ChangeSetModel -> {
        this.append(userObject.id)
        this.append(" changeSet", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        this.icon = LiquibaseIcons.Changeset
      }
      is RollbackModel -> {
        this.append("rollback")
        this.icon = AllIcons.Actions.Rollback
      }
      is PreconditionModel -> {
        this.append("preConditions")
        this.icon = AllIcons.Actions.InlaySecuredShield
      }
      is ChangeModel -> {
        val tagName = userObject.tagName
        // Text color comes from the change's danger level.
        this.append(userObject.presentableName, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, userObject.dangerLevel.getColor()))
        this.append(" " + getLocationString(tagName), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        // Under the "Ignored" group, the plain tag icon is always used. Elsewhere, if the tree is
        // a ChangeLogTree reporting intentions for this node, the intention bulb and tag icon are
        // layered over a blank 34×16 base.
        this.icon = if ((value.parent as? DefaultMutableTreeNode)?.userObject != "Ignored") {
          if (((tree as? ChangeLogTree)?.isNodeContainsIntentions(value, tagName) == true)) {
            val layeredIcon = LayeredIcon(3)
            layeredIcon.setIcon(EmptyIcon.create(34, 16), 0)
            layeredIcon.setIcon(AllIcons.Actions.IntentionBulb, 1, 7)
            layeredIcon.setIcon(LiquibaseConstant.getIconByTag(tagName), 2, 3)
            layeredIcon
          }
          else {
            LiquibaseConstant.getIconByTag(tagName)
          }
        } else {
          LiquibaseConstant.getIconByTag(tagName)
        }
      }
      "Ignored" -> {
        this.append(userObject.toString(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        this.icon = AllIcons.Vcs.Ignore_file
      }
      else -> {
        this.append(userObject.toString())
      }
    }
  }
  /**
   * Supplies the grayed text after a change's name; the default is the raw tag name.
   */
  protected open fun getLocationString(tagName: String) = tagName
}
