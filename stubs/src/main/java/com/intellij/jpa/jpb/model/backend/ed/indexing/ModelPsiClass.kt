// Stand-in for the IDE host (JPA model): PSI of an entity class and its fields, built from the model over the class's .java file
package com.intellij.jpa.jpb.model.backend.ed.indexing

import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile

class ModelPsiClass(private val file: PsiFile, private val fqn: String, val entity: Entity?) : PsiClass, PsiElement by file {
  private val fieldList: Array<PsiField> by lazy {
    entity?.attributes?.map { ModelPsiField(this, file, it.name) }?.toTypedArray<PsiField>() ?: emptyArray()
  }

  override fun getQualifiedName(): String = fqn
  override fun getName(): String = fqn.substringAfterLast('.')
  override fun setName(name: String): PsiElement = throw UnsupportedOperationException("Renaming is not supported by the model")
  override fun getFields(): Array<PsiField> = fieldList

  /**
   * With checkBases only the model's parent-entity chain is searched, while platform PSI classes
   * search all superclasses and interfaces.
   */
  override fun findFieldByName(name: String, checkBases: Boolean): PsiField? =
    fieldList.firstOrNull { it.name == name }
      ?: if (checkBases) entity?.parent?.fqn?.let { EntitySearch.getInstance(file.project).findByQualifiedName(it) }?.findFieldByName(name, true) else null

  override fun getContainingFile(): PsiFile = file
  override fun getParent(): PsiElement = file
  override fun getNavigationElement(): PsiElement = this
  /**
   * A text search for keyword plus simple name gives the offset, 0 if absent, instead of a parsed
   * name identifier's offset.
   */
  override fun getTextOffset(): Int = offsetOf(file, Regex("""\b(class|record|interface|enum)\s+${Regex.escape(name)}\b"""))
  override fun equals(other: Any?) = other is ModelPsiClass && other.fqn == fqn && other.file == file
  override fun hashCode() = fqn.hashCode()
  override fun toString() = "PsiClass:$name"
}

class ModelPsiField(private val cls: PsiClass, private val file: PsiFile, private val fieldName: String) : PsiField, PsiElement by file {
  override fun getContainingClass(): PsiClass = cls
  override fun getName(): String = fieldName
  override fun setName(name: String): PsiElement = throw UnsupportedOperationException("Renaming is not supported by the model")
  override fun getContainingFile(): PsiFile = file
  override fun getParent(): PsiElement = cls
  override fun getNavigationElement(): PsiElement = this
  override fun getTextOffset(): Int = offsetOf(file, Regex("""\b${Regex.escape(fieldName)}\s*[;=]"""))
  override fun equals(other: Any?) = other is ModelPsiField && other.cls == cls && other.fieldName == fieldName
  override fun hashCode() = fieldName.hashCode()
  override fun toString() = "PsiField:$fieldName"
}

private fun offsetOf(file: PsiFile, regex: Regex): Int = file.text?.let { regex.find(it)?.range?.first } ?: 0
