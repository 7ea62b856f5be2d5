// Stand-in for the IDE host (platform UI): settings page ids
package com.intellij.openapi.options.ex

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable

object ConfigurableVisitor {
  @JvmStatic fun getId(configurable: Configurable): String =
    (configurable as? SearchableConfigurable)?.id ?: configurable.javaClass.name
}
