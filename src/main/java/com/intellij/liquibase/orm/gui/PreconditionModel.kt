/*
 * Wraps a precondition tag, with equality and hash based only on tagPointer, so two models holding
 * equal pointers compare equal.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.psi.xml.XmlTag

class PreconditionModel(tag: XmlTag) : TagModel(tag) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PreconditionModel) {
      return false
    }

    if (tagPointer != other.tagPointer) return false

    return true
  }

  override fun hashCode(): Int {
    return tagPointer.hashCode()
  }

}
