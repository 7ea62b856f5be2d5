/*
 * Base for models of an XML tag, kept through a smart pointer so that xmlTag can become null,
 * while tagName is fixed once.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.xml.XmlTag

abstract class TagModel(tag: XmlTag) {
    protected val tagPointer: SmartPsiElementPointer<XmlTag> = SmartPointerManager.createPointer(tag)

    val tagName: String = tag.localName
    val xmlTag: XmlTag?
        get() {
            return tagPointer.element
        }
}
