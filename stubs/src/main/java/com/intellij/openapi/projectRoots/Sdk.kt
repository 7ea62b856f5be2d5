// Stand-in for the IDE host (platform): a JDK
package com.intellij.openapi.projectRoots

class Sdk(val name: String, val homePath: String, val versionString: String?) {
  override fun toString() = name
  companion object {
    @JvmStatic fun current() = Sdk("java " + System.getProperty("java.version"), System.getProperty("java.home"), System.getProperty("java.version"))
  }
}
