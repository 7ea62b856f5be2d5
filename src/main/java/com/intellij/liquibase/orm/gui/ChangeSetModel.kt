/*
 * Holds a Liquibase changeSet's attributes, set directly or read from an XML changeSet tag, and
 * appends context and label values without duplicates. A missing id or author becomes an empty
 * string; other absent attributes stay null.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.xml.XmlTag
import com.jgoodies.binding.beans.Model

/** Code structure model based on the ChangeSet xml tag */
open class ChangeSetModel(
    @NlsSafe var id: String,
    var author: String,
    var dbms: String? = null,
) : Model() {

    var labels: String? = null
    var context: String? = null
    var failOnError: Boolean? = null
    var runOnChange: Boolean? = null

    /**
     * Reads every attribute from the tag first, then overwrites the id with myId, so the tag's own
     * id is discarded.
     */
    constructor(tag: XmlTag, myId: String) : this(tag) {
        this.id = myId
    }

    constructor(tag: XmlTag) : this(
        id = tag.getAttributeValue("id") ?: "",
        author = tag.getAttributeValue("author") ?: "",
        dbms = tag.getAttributeValue("dbms"),
    ) {
        this.labels = tag.getAttributeValue("labels")
        this.context = tag.getAttributeValue("context")
        // toBoolean gives true only for "true", ignoring case; any other present value becomes
        // false, an absent attribute stays null.
        this.failOnError = tag.getAttributeValue("failOnError")?.toBoolean()
        this.runOnChange = tag.getAttributeValue("runOnChange")?.toBoolean()
    }

    fun addContext(newContext: String) {
        this.context = concatContextValue(this.context, newContext)
    }

    fun addLabel(newLabel: String) {
        this.labels = concatContextValue(this.labels, newLabel)
    }

    /**
     * A null or blank current value is replaced outright; otherwise the new value is appended
     * after ", " unless it matches a trimmed entry. Example: "dev, test" plus "test" stays
     * unchanged; plus "prod" gives "dev, test, prod". The new value is not trimmed, so " test"
     * would be added again.
     */
    private fun concatContextValue(currValue: String?, toAddValue: String): String {
        val result: String
        if (currValue.isNullOrBlank()) {
            result = toAddValue
        } else {
            val contexts = currValue.split(",").map { it.trim() }
            if (contexts.contains(toAddValue)) {// prevent duplicate values
                result = currValue
            } else {
                result = "$currValue, $toAddValue"
            }
        }
        return result
    }

    override fun toString(): String {
        return "${this::class.simpleName}(${id})"
    }
}
