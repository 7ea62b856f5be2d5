// Stand-in for the IDE host (platform): VirtualFiles over real files (java.nio); refresh is a no-op because nothing is cached
package com.intellij.openapi.vfs

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Each lookup builds a new LocalVirtualFile for the absolute, normalized path, so two results for
 * one path are equal by path but are not the same object, as they are in the IntelliJ VFS. User
 * data put on one such instance is therefore not seen on another.
 */
class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = runCatching { findFileByNioFile(Paths.get(path)) }.getOrNull()
  fun refreshAndFindFileByPath(path: String) = findFileByPath(path)
  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())
  fun refreshAndFindFileByNioFile(path: Path) = findFileByNioFile(path)
  fun findFileByNioFile(path: Path): VirtualFile? = path.toAbsolutePath().normalize().let { if (Files.exists(it)) LocalVirtualFile(it) else null }
  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance() = instance
  }
}

class LocalVirtualFile internal constructor(private val p: Path) : VirtualFile() {
  override fun getName(): String = p.fileName?.toString() ?: p.toString()
  override fun getPath(): String = p.toString().replace(File.separatorChar, '/')
  override fun getParent(): VirtualFile? = p.parent?.let { LocalVirtualFile(it) }
  override fun getChildren(): Array<VirtualFile> = if (!isDirectory) emptyArray() else Files.list(p).use { s -> s.sorted().map { LocalVirtualFile(it) as VirtualFile }.toList().toTypedArray() }
  override fun isDirectory() = Files.isDirectory(p)
  override fun exists() = Files.exists(p)
  override fun isWritable() = Files.isWritable(p)
  override fun getLength() = if (exists()) Files.size(p) else 0L
  override fun getTimeStamp() = if (exists()) Files.getLastModifiedTime(p).toMillis() else 0L
  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(p)
  override fun setBinaryContent(content: ByteArray) { Files.write(p, content) }
  override fun createChildData(requestor: Any?, name: String): VirtualFile = p.resolve(name).let { if (!Files.exists(it)) Files.createFile(it); LocalVirtualFile(it) }
  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile = LocalVirtualFile(Files.createDirectories(p.resolve(name)))
  override fun delete(requestor: Any?) { p.toFile().deleteRecursively() }
  override fun toNioPath(): Path = p
  override fun equals(other: Any?) = other is LocalVirtualFile && other.p == p
  override fun hashCode() = p.hashCode()
}

open class LightVirtualFile @JvmOverloads constructor(private val name: String = "", text: CharSequence = "") : VirtualFile() {
  private var content: ByteArray = text.toString().toByteArray()
  private val stamp = System.currentTimeMillis()
  override fun getName() = name
  override fun getPath() = "/light/$name"
  override fun getParent(): VirtualFile? = null
  override fun getChildren(): Array<VirtualFile> = emptyArray()
  override fun isDirectory() = false
  override fun exists() = true
  override fun isWritable() = true
  override fun getLength() = content.size.toLong()
  override fun getTimeStamp() = stamp
  override fun contentsToByteArray() = content
  override fun setBinaryContent(content: ByteArray) { this.content = content }
  override fun createChildData(requestor: Any?, name: String): VirtualFile = throw IOException("not a folder")
  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile = throw IOException("not a folder")
  override fun delete(requestor: Any?) {}
  override fun toNioPath(): Path = throw UnsupportedOperationException("in-memory file $name")
  override fun isInLocalFileSystem() = false
}
