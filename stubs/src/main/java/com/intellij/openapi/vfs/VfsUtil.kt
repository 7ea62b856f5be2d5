// Stand-in for the IDE host (platform): VirtualFile helpers over real files
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

/**
 * findFile and findFileByIoFile ignore their refresh argument, because every lookup checks the
 * disk directly.
 */
object VfsUtilCore {
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    generateSequence(if (strict) file.parent else file) { it.parent }.any { it == ancestor }
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
    if (isAncestor(ancestor, file, false)) file.path.removePrefix(ancestor.path).trimStart('/') else null
}

object VfsUtil {
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = VfsUtilCore.getRelativePath(file, ancestor)
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean) = VfsUtilCore.isAncestor(ancestor, file, strict)
  @JvmStatic fun findFile(path: Path, refresh: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
  @JvmStatic fun findFileByIoFile(file: File, refresh: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)
  @JvmStatic fun createDirectoryIfMissing(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Files.createDirectories(Path.of(path)))
  @JvmStatic fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)
  @JvmStatic fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray(file.charset))
}
