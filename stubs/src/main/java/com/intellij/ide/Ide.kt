// Stand-in for the IDE host (platform): type presentation (icons)
package com.intellij.ide

import javax.swing.Icon

class TypePresentationService {
  fun getIcon(o: Any): Icon? = null
  companion object {
    private val instance = TypePresentationService()
    @JvmStatic fun getService() = instance
  }
}
