/*
 * Links a table name written in a Liquibase file to the code element that owns that table, and
 * offers the project's known tables as completion choices. Both the lookup and the completion go
 * through the project's JpabReferenceManager. resolve asks it for the owner of a name in the
 * element's module, and getVariants turns its allTables map into lookup entries through
 * createOption. When nothing resolves, the unresolved message includes the raw tableName.
 */
package com.intellij.liquibase.orm.reference.provider

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.icons.AllIcons
import com.intellij.jpa.jpb.model.complition.JpbLookupElements
import com.intellij.jpa.jpb.model.model.TableSourceNavigationPsiElement
import com.intellij.jpa.jpb.model.model.TableSourceType
import com.intellij.jpa.jpb.model.service.JpabReferenceManager
import com.intellij.jpa.jpb.model.util.EntityUtil
import com.intellij.jpa.jpb.model.util.SUastUtils
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.core.msg.LiquibaseResourceBundle
import com.intellij.liquibase.core.reference.provider.LiquibaseReference
import com.intellij.psi.PsiElement

open class TableNameReference(
    val tableName: String?,
    psiElement: PsiElement
) : LiquibaseReference(psiElement), EmptyResolveMessageProvider {
    private val referenceManager = JpabReferenceManager.getInstance(project)

    /**
     * A null or blank name resolves to null without a lookup. Any exception thrown during the
     * lookup also gives null, so the reference shows as unresolved instead of failing.
     */
    override fun resolve(): PsiElement? = try {
        tableName?.takeIf { it.isNotBlank() }
            ?.let {
                referenceManager.findTableOwnerElementByTableName(it, element.module())
                    ?.let { (tableOwnerPsiElement, tableSourceType) ->
                        when (tableSourceType) {
                            // Entity owners are returned as they are. Every other source type is
                            // wrapped together with its TableSourceType, so navigation knows where
                            // the table came from.
                            TableSourceType.ENTITY -> tableOwnerPsiElement
                            else -> TableSourceNavigationPsiElement(tableOwnerPsiElement, tableSourceType)
                        }
                    }
            }
    } catch (e: Exception) {
        null
    }

    /**
     * Each map entry is a table name mapped to its owning element. Entries whose element has no
     * containing class are dropped, because createOption returns null for them.
     */
    override fun getVariants(): Array<Any> =
        referenceManager.allTables
            .mapNotNull { (key, value) -> createOption(value, key) }
            .toTypedArray()

    // Renaming is not applied; the element is returned unchanged.
    override fun handleElementRename(newElementName: String): PsiElement = myElement

    override fun getUnresolvedMessagePattern(): String =
        LiquibaseResourceBundle.message("inspection.message.unknown.table", tableName)

    /**
     * An entry matches on either the table name or the class name, ignoring case, so typing
     * "users" also offers a table named "USERS".
     */
    private fun createOption(psiElement: PsiElement, tableName: String): LookupElement? {
        val psiClass = SUastUtils.getContainingClass(psiElement) ?: return null
        val packageName = EntityUtil.getPackageName(psiClass)
        return JpbLookupElements.element(tableName, packageName)
            .withPsiElement(psiClass)
            .withIcon(AllIcons.Javaee.PersistenceEntity)
            .withLookupStrings(listOf(tableName, psiClass.name))
            .withCaseSensitivity(false)
    }
}
