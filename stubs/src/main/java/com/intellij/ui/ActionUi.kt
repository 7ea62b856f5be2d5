// Stand-in for the IDE host (platform UI): toolbar buttons and popup menus that run actions (context component = the decorated one)
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTree

object ActionUi {
  private fun event(action: AnAction, component: JComponent, place: String): AnActionEvent {
    val context = SimpleDataContext.builder()
      .add(PlatformDataKeys.CONTEXT_COMPONENT, component)
      .add(CommonDataKeys.PROJECT, ProjectManager.getInstance().openProjects.firstOrNull())
      .build()
    return AnActionEvent.createFromAnAction(action, null, place, context)
  }

  @JvmStatic fun buttons(action: AnAction, component: JComponent): List<JComponent> {
    if (action is ActionGroup && !action.isPopup) return action.getChildren(event(action, component, TOOLBAR)).flatMap { buttons(it, component) }
    if (action is Separator) return emptyList()
    val presentation = action.templatePresentation
    return listOf(JButton(presentation.icon).apply {
      if (icon == null) text = presentation.text + if (action is ActionGroup) " \u25BE" else ""
      toolTipText = presentation.text
      margin = Insets(0, 4, 0, 4)
      isFocusable = false
      addActionListener {
        if (action is ActionGroup) popupMenu(action, component, TOOLBAR).show(this, 0, height)
        else {
          val e = event(action, component, TOOLBAR)
          action.update(e)
          if (e.presentation.isEnabled) action.actionPerformed(e)
        }
      }
    })
  }

  @JvmStatic fun popupMenu(group: ActionGroup, component: JComponent, place: String): JPopupMenu = JPopupMenu().also { fill(it, group, component, place) }

  private fun fill(menu: JComponent, group: ActionGroup, component: JComponent, place: String) {
    for (child in group.getChildren(event(group, component, place))) {
      when {
        child is Separator -> if (menu is JMenu) menu.addSeparator() else (menu as JPopupMenu).addSeparator()
        child is ActionGroup && child.isPopup -> menu.add(JMenu(child.templateText).also { fill(it, child, component, place) })
        child is ActionGroup -> fill(menu, child, component, place)
        else -> {
          val e = event(child, component, place)
          child.update(e)
          if (e.presentation.isVisible) menu.add(JMenuItem(e.presentation.text, e.presentation.icon).apply {
            isEnabled = e.presentation.isEnabled
            addActionListener { child.actionPerformed(e) }
          })
        }
      }
    }
  }

  private const val TOOLBAR = "ToolbarDecoratorToolbar"
}

object PopupHandler {
  /**
   * Returns nothing here, where the platform's installPopupMenu returns the handler it installed.
   */
  @JvmStatic fun installPopupMenu(component: JComponent, groupId: String, place: String) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) = popup(e)
      override fun mouseReleased(e: MouseEvent) = popup(e)

      private fun popup(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        val group = ActionManager.getInstance().findAction(groupId) as? ActionGroup ?: return
        if (component is JTree) component.getPathForLocation(e.x, e.y)?.let { if (!component.isPathSelected(it)) component.selectionPath = it }
        ActionUi.popupMenu(group, component, place).show(component, e.x, e.y)
      }
    })
  }
}
