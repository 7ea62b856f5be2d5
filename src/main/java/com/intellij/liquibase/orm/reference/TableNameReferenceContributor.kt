/*
 * Attaches table-name references to Liquibase changelog XML. The registered provider sees every
 * XML attribute value and returns one TableNameReference only for values of the listed table-name
 * attributes in changelog files. It returns no references for anything else.
 */
package com.intellij.liquibase.orm.reference

import com.intellij.liquibase.core.LiquibaseConstant
import com.intellij.liquibase.orm.reference.provider.TableNameReference
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

/** Table-name attributes of changelog changes refer to the entity (or table) of that name. */
class TableNameReferenceContributor : PsiReferenceContributor() {
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    // The pattern matches every attribute value, so all filtering happens in the provider.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(XmlAttributeValue::class.java), TableNameReferenceProvider())
  }

  class TableNameReferenceProvider : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
      // A value that is not inside an attribute gets no references.
      val attribute = element.parent as? XmlAttribute ?: return PsiReference.EMPTY_ARRAY
      // The cheap attribute-name test runs before the changelog file check.
      if (attribute.localName !in TABLE_NAME_ATTRIBUTES || !LiquibaseConstant.isLiquibaseChangeLog(element.containingFile)) {
        return PsiReference.EMPTY_ARRAY
      }
      // The reference gets the attribute's value text together with the element it belongs to.
      return arrayOf(TableNameReference((element as XmlAttributeValue).value, element))
    }
  }

  companion object {
    /**
     * Attributes whose value names a table in change elements.
     */
    val TABLE_NAME_ATTRIBUTES: Set<String> = setOf("tableName", "baseTableName", "referencedTableName")
  }
}
