// Stand-in for the IDE host (platform UI): documents of files and saving them to disk
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.psi.impl.DocumentImpl

open class FileDocumentManager {
  fun saveDocument(document: Document) {
    val file = (document as? DocumentImpl)?.psiFile?.virtualFile ?: return
    file.setBinaryContent(document.text.toByteArray(file.charset))
  }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
