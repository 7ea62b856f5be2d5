package com.intellij.liquibase.orm.util

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** The notification group of diff generation and changelog writing (registered in plugin.xml). */
const val DIFF_GENERATION_NOTIFICATION_GROUP: String = "Liquibase Diff Generation"

fun showDiffGenerationGroupNotification(project: Project, content: String, type: NotificationType = NotificationType.ERROR) {
  NotificationGroupManager.getInstance().getNotificationGroup(DIFF_GENERATION_NOTIFICATION_GROUP)
    .createNotification(content, type)
    .notify(project)
}
