// Stand-in for the IDE host (database tools): a data source's connection settings, and JDBC connections from them
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.Driver
import java.sql.SQLException
import java.util.Properties
import java.util.ServiceLoader

/**
 * The password is a plain field here, whereas the IDE keeps data source passwords in its password
 * safe.
 */
class LocalDataSource(
  val name: String, val uniqueId: String, val url: String?, val username: String?, val password: String?,
  private val configuredDriver: String?, private val libDir: Path?,
) {
  val dbms: Dbms get() = Dbms.fromUrl(url)

  val driverClass: String by lazy { configuredDriver?.takeIf { it.isNotBlank() } ?: runCatching { findDriver().javaClass.name }.getOrDefault("") }

  fun connect(): Connection {
    val props = Properties()
    username?.let { props["user"] = it }
    password?.let { props["password"] = it }
    return findDriver().connect(url, props) ?: throw SQLException("The driver $driverClass does not accept $url")
  }

  private fun findDriver(): Driver {
    val loader = driverLoader(libDir)
    configuredDriver?.takeIf { it.isNotBlank() }?.let { cls ->
      val c = runCatching { Class.forName(cls) }.getOrElse { Class.forName(cls, true, loader) }
      return c.getDeclaredConstructor().newInstance() as Driver
    }
    return ServiceLoader.load(Driver::class.java, loader).firstOrNull { runCatching { it.acceptsURL(url) }.getOrDefault(false) }
      ?: throw SQLException("No JDBC driver for $url on the class path or in $libDir")
  }

  override fun toString() = name

  companion object {
    private val loaders = HashMap<Path?, ClassLoader>()

    @Synchronized private fun driverLoader(libDir: Path?): ClassLoader = loaders.getOrPut(libDir) {
      val parent = LocalDataSource::class.java.classLoader
      val jars = libDir?.takeIf { Files.isDirectory(it) }?.let { d -> Files.list(d).use { s -> s.filter { it.toString().endsWith(".jar") }.sorted().toList() } }
      if (jars.isNullOrEmpty()) parent else URLClassLoader(jars.map { it.toUri().toURL() }.toTypedArray(), parent)
    }
  }
}
