// Stand-in for the IDE host (database tools): a sequence of the DAS model
package com.intellij.database.model.basic

import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import java.math.BigInteger

class BasicSequence(
  override val name: String, val schema: DasNamespace, val startValue: BigInteger?, val incrementBy: BigInteger?,
  val minValue: BigInteger?, val maxValue: BigInteger?, val isCycle: Boolean?,
) : DasObject {
  override fun getDasParent() = schema
  override fun toString() = "${schema.name}.$name"
}
