// Stand-in for the IDE host (JPA model): the JPA model's messages, from messages/JpaModelBundle.properties
package com.intellij.jpa.jpb.model.core.msg

import java.text.MessageFormat
import java.util.ResourceBundle

object JpaModelBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.JpaModelBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = if (bundle.containsKey(key)) bundle.getString(key) else "!$key!"
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
