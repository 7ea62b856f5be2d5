// Stand-in for the IDE host (Liquibase core plug-in): messages from messages/LiquibaseBundle.properties
package com.intellij.liquibase.core.msg

import java.text.MessageFormat
import java.util.ResourceBundle

object LiquibaseResourceBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.LiquibaseBundle", java.util.Locale.ROOT, LiquibaseResourceBundle::class.java.classLoader) }

  @JvmStatic fun message(key: String, vararg params: Any?): String =
    if (!bundle.containsKey(key)) "!$key!" else bundle.getString(key).let { if (params.isEmpty()) it else MessageFormat.format(it, *params) }

  @JvmStatic fun messageWithColon(key: String): String = message(key).let { if (it.endsWith(":")) it else "$it:" }
}
