/*
 * Holds changeset template settings that are serialized as attributes of the
 * liquibase-changeset-templates XML tag. The copy constructor and copyFrom share one copy path,
 * and that path also turns a set createPrecondition flag into a HALT fail option when no fail
 * option was copied.
 */
package com.intellij.liquibase.orm.config

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import liquibase.precondition.core.PreconditionContainer.FailOption

@Tag("liquibase-changeset-templates")
class ChangesetTemplateConfig {
    @Attribute("objectQuotingStrategy")
    var name: String = ""

    @Attribute("failOnError")
    var failOnError: Boolean? = null

    @Attribute("runOnChange")
    var runOnChange: Boolean? = null

    @Attribute("createPrecondition")
    @Deprecated(message = "Use preconditionOnFail instead")
    var createPrecondition = false

    @Attribute("preconditionOnFail")
    var preconditionOnFail: FailOption? = null

    constructor()

    constructor(name: String) {
        this.name = name
    }

    constructor(other: ChangesetTemplateConfig) {
        copyFrom(other)
    }

    /**
     * Copies every field and then migrates the old flag; for example, a source with
     * createPrecondition=true and preconditionOnFail=null gives preconditionOnFail=HALT and
     * createPrecondition=false.
     */
    fun copyFrom(other: ChangesetTemplateConfig) {
        this.name = other.name
        this.failOnError = other.failOnError
        this.runOnChange = other.runOnChange
        this.createPrecondition = other.createPrecondition
        this.preconditionOnFail = other.preconditionOnFail

        // Migrate the deprecated flag to the fail option
        if (this.preconditionOnFail == null && createPrecondition) {
            this.preconditionOnFail = FailOption.HALT
            this.createPrecondition = false
        }
    }

    /**
     * Compares name, failOnError, runOnChange and preconditionOnFail but not createPrecondition,
     * so two configs that differ only in that flag are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChangesetTemplateConfig

        if (name != other.name) return false
        if (failOnError != other.failOnError) return false
        if (runOnChange != other.runOnChange) return false
        return preconditionOnFail == other.preconditionOnFail
    }

    /**
     * Mixes the same four fields that equals compares, using a multiplier of 31 and 0 for nulls,
     * so that hashCode stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (failOnError?.hashCode() ?: 0)
        result = 31 * result + (runOnChange?.hashCode() ?: 0)
        result = 31 * result + (preconditionOnFail?.hashCode() ?: 0)
        return result
    }
}
