package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathsList
import java.io.File
import java.util.Properties
import java.util.jar.JarFile

/**
 * What the Liquibase command line needs from the project: the version of its Liquibase library and
 * where a changelog sits on the class path.
 */
class LiquibaseCommandManager(private val project: Project) {

  /**
   * A changelog as Liquibase resolves it: [changeLogClassPath] is the directory to put on the class
   * path and [changeLogPath] the changelog's path relative to it.
   */
  data class ChangeLogInfo(val changeLogClassPath: String, val changeLogPath: String)

  /**
   * The innermost source or resource root holding [file]; a file outside every root (a scratch
   * file, say) is resolved against its own directory.
   */
  fun resolveChangeLogInfo(file: VirtualFile): ChangeLogInfo? {
    val root = JpbVfsUtil.getProjectSourceRoots(project, LiquibaseManager.sourceTypes)
      .filter { VfsUtil.getRelativePath(file, it) != null }
      .maxByOrNull { it.path.length }
      ?: file.parent
      ?: return null
    return ChangeLogInfo(root.path, VfsUtil.getRelativePath(file, root) ?: return null)
  }

  /**
   * The version of the liquibase-core library among the project's libraries, or null without one.
   */
  fun findAutoDetectLiquibaseVersion(): String? {
    val classPath = PathsList()
    OrderEnumerator.orderEntries(project).librariesOnly().classes().collectPaths(classPath)
    return classPath.pathList.firstNotNullOfOrNull { readLiquibaseVersion(File(it)) }
  }

  companion object {
    private val JAR_NAME = Regex("""liquibase-core-(\d[\w.\-]*)\.jar""")

    @JvmStatic
    fun getInstance(project: Project): LiquibaseCommandManager = project.getService(LiquibaseCommandManager::class.java)

    /**
     * Reads the version from the jar's build properties, else its manifest, else its file name.
     */
    internal fun readLiquibaseVersion(jar: File): String? {
      val nameVersion = JAR_NAME.matchEntire(jar.name)?.groupValues?.get(1)
      if (!jar.isFile || !jar.name.endsWith(".jar")) return null
      return runCatching {
        JarFile(jar).use { jarFile ->
          val build = jarFile.getJarEntry("liquibase.build.properties")?.let { entry ->
            Properties().apply { jarFile.getInputStream(entry).use { load(it) } }.getProperty("build.version")
          }
          build ?: jarFile.manifest?.mainAttributes?.getValue("Liquibase-Version") ?: nameVersion
        }
      }.getOrNull() ?: nameVersion
    }
  }
}
