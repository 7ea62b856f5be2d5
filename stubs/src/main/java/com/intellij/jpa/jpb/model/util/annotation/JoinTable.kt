// Stand-in for the IDE host (JPA model): a @JoinTable / @CollectionTable mapping as plain data
package com.intellij.jpa.jpb.model.util.annotation

import com.intellij.jpa.jpb.model.model.JoinColumn

class JoinTable @JvmOverloads constructor(
  val name: String,
  val joinColumns: List<JoinColumn> = emptyList(),
  val inverseJoinColumns: List<JoinColumn> = emptyList(),
  val schema: String? = null,
) {
  companion object {
    @JvmField
    val NULL_ANNOTATION = JoinTable("")
  }
}
