// Stand-in for the IDE host (JPA model): finds the property (key=value entry) an element of a .properties file belongs to
package com.intellij.jpa.jpb.model.properties

import com.intellij.lang.properties.IProperty
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class PropertySourceFactory private constructor(val file: PropertiesFile) {
  fun getProperty(element: PsiElement): IProperty? =
    generateSequence(element) { if (it is PsiFile) null else it.parent }.firstOrNull { it is IProperty } as IProperty?

  companion object {
    @JvmStatic
    fun getInstance(project: Project, file: PsiFile): PropertySourceFactory? = (file as? PropertiesFile)?.let { PropertySourceFactory(it) }
  }
}
