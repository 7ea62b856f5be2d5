// Stand-in for the IDE host (platform): modality of EDT work (the stand-in runs EDT work in order, whatever the modality)
package com.intellij.openapi.application

import java.awt.Component

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    private val ANY = ModalityState("ANY")
    @JvmStatic fun current() = NON_MODAL
    @JvmStatic fun any() = ANY
    @JvmStatic fun defaultModalityState() = NON_MODAL
    @JvmStatic fun stateForComponent(component: Component) = NON_MODAL
  }
}
