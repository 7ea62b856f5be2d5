// Stand-in for the IDE host (platform): notifications, printed to stdout (information) or stderr (warning, error)
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/**
 * Lacks the platform's IDE_UPDATE notification type.
 */
enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, var title: String, var content: String, val type: NotificationType) {
  val actions = ArrayList<AnAction>()
  fun addAction(action: AnAction) = apply { actions.add(action) }
  fun setTitle(title: String?) = apply { this.title = title ?: "" }
  fun notify(project: Project?) {
    val line = "[notification $groupId] $type: " + listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ") +
      (if (actions.isEmpty()) "" else "  [" + actions.joinToString { it.templateText ?: "" } + "]")
    if (type == NotificationType.INFORMATION) println(line) else System.err.println(line)
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(displayId, "", content, type)
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(id: String) = NotificationGroup(id)
  companion object {
    private val instance = NotificationGroupManager()
    @JvmStatic fun getInstance() = instance
  }
}
