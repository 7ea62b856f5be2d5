// Stand-in for the IDE host (platform): a run configuration is not valid 
package com.intellij.execution.configurations

open class RuntimeConfigurationException(message: String?) : Exception(message)

class RuntimeConfigurationError(message: String?) : RuntimeConfigurationException(message)
