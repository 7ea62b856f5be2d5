// Stand-in for the IDE host (platform): the document of a PSI file (always in sync: the document reads the PSI text)
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.DocumentImpl
import com.intellij.psi.impl.PsiFileImpl

class PsiDocumentManager(private val project: Project) {
  fun getDocument(file: PsiFile): Document? {
    val f = file as? PsiFileImpl ?: return null
    synchronized(f) { return f.document ?: DocumentImpl(f).also { f.document = it } }
  }
  fun getPsiFile(document: Document): PsiFile? = (document as? DocumentImpl)?.psiFile
  fun commitDocument(document: Document) {}
  fun commitAllDocuments() {}
  fun doPostponedOperationsAndUnblockDocument(document: Document) {}
  companion object {
    @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
