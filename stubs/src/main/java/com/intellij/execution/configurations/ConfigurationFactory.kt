// Stand-in for the IDE host (platform): creates run configurations of a type
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project
import javax.swing.Icon

abstract class ConfigurationFactory(open val type: ConfigurationType) {
  /**
   * Here the id defaults to the type's id; the IDE's default is getName(), the type's display
   * name.
   */
  open fun getId(): String = type.id
  open fun getIcon(): Icon? = type.icon
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
  open fun createConfiguration(name: String?, template: RunConfiguration): RunConfiguration = template.clone().also { c -> name?.let { c.name = it } }
  open fun isApplicable(project: Project): Boolean = true
  open fun isEditableInDumbMode(): Boolean = false
}

object ConfigurationTypeUtil {
  @JvmStatic fun <T : ConfigurationType> findConfigurationType(cls: Class<T>): T =
    com.intellij.openapi.extensions.ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList.filterIsInstance(cls).first()
  @JvmStatic fun findConfigurationType(id: String): ConfigurationType? =
    com.intellij.openapi.extensions.ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList.firstOrNull { it.id == id }
}
