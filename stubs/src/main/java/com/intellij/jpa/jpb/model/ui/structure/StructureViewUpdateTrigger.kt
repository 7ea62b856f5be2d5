// Stand-in for the IDE host (JPA model): tells the JPA structure view to rebuild
package com.intellij.jpa.jpb.model.ui.structure

import com.intellij.util.messages.Topic

fun interface StructureViewUpdateTrigger {
  fun update()

  companion object {
    @JvmField
    val TOPIC: Topic<StructureViewUpdateTrigger> = Topic("JPA structure view update", StructureViewUpdateTrigger::class.java)
  }
}
