// Stand-in for the IDE host (platform): PSI for a project's files; a file changed on disk is reparsed on the next lookup
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiDirectoryImpl
import com.intellij.psi.impl.PsiFileImpl

/**
 * Files outside the local file system are parsed anew on each findFile call and never cached, so
 * repeated lookups give different PsiFile objects.
 */
class PsiManager(private val project: Project) {
  private val files = HashMap<VirtualFile, PsiFileImpl>()

  fun getProject() = project

  @Synchronized fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    val stamp = PsiFileImpl.stampOf(file)
    val cached = files[file]
    if (cached != null) {
      if (cached.diskStamp != stamp && file.isInLocalFileSystem) { cached.reparse(String(file.contentsToByteArray(), file.charset)); cached.diskStamp = stamp }
      return cached
    }
    val psi = PsiFileImpl.create(project, file, file.fileType, String(file.contentsToByteArray(), file.charset))
    psi.diskStamp = stamp
    if (file.isInLocalFileSystem) files[file] = psi
    return psi
  }
  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectoryImpl(project, file) else null
  @Synchronized fun dropPsiCaches() = files.clear()

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
