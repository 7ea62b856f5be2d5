package com.intellij.liquibase.orm.config

import java.awt.Color

/**
 * Per-change-type settings for diff generation: a disabled change type is ignored, and its danger
 * level colours it in the changelog preview.
 */
data class LiquibaseChange(
  var tagName: String = "",
  var dangerLevel: DangerLevel? = DangerLevel.SAFE,
  var enabled: Boolean = true,
) {
  enum class DangerLevel(private val rgb: Int) {
    SAFE(0x499C54),
    CAUTION(0xC98C2B),
    DANGER(0xD9534F);

    fun getColor(): Color = Color(rgb)
  }
}
