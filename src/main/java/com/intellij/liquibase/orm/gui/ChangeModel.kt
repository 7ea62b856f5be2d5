/*
 * Models one Liquibase change element of an XML changelog with its danger level and optional
 * preconditions and rollback models. The secondary constructor takes those two from the first
 * preConditions and rollback children of an enclosing changeSet tag. They stay null when no such
 * tag or child exists.
 */
package com.intellij.liquibase.orm.gui

import com.intellij.liquibase.core.getLiquibaseItemPresentableName
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.psi.xml.XmlTag

/** Code structure model for a Change xml tag  */
open class ChangeModel(
    tag: XmlTag,
    val dangerLevel: LiquibaseChange.DangerLevel,
    val preconditionsModel: PreconditionModel?,
    val rollbackModel: RollbackModel?,
) : TagModel(tag) {

    constructor(tag: XmlTag, dangerLevel: LiquibaseChange.DangerLevel, changeSetTag: XmlTag? = null) : this(
        tag,
        dangerLevel,
        preconditionsModel = changeSetTag?.findSubTags("preConditions")?.firstOrNull()?.let { PreconditionModel(it) },
        rollbackModel = changeSetTag?.findSubTags("rollback")?.firstOrNull()?.let { RollbackModel(it) },
    )

    /** Presentable name of the item, or the tag's local name if there is none */
    val presentableName: String = getLiquibaseItemPresentableName(tag) ?: tag.localName

    val tableName: String? = xmlTag?.getAttributeValue("tableName")

    /**
     * Only addColumn and dropColumn yield a column. addColumn reads the name of its first nested
     * tag, so with several columns only the first is reported. Every other change gives null.
     */
    val columnName: String? = when (tagName) {
        "addColumn" -> xmlTag?.subTags?.firstOrNull()?.getAttributeValue("name")
        "dropColumn" -> xmlTag?.getAttributeValue("columnName")
        else -> null
    }

    override fun toString(): String {
        return "${this::class.simpleName}(${tagName}:${presentableName})"
    }
}
