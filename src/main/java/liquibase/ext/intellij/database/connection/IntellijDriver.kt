/*
 * connect splits the URL's query into decoded parameters and looks up the generation context by
 * its UUID in LiquibaseGenerationContextRegistry. It then builds an IntellijConnection for that
 * context's project with the requested or default database type.
 */
package liquibase.ext.intellij.database.connection

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.liquibase.orm.LiquibaseGenerationContextRegistry
import liquibase.ext.intellij.database.IntellijDatabase
import java.net.URLDecoder
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.util.Properties
import java.util.UUID
import java.util.logging.Logger

/**
 * Opens the "jpab?generationContext=<uuid>&dbType=<id>" URLs of IntellijConnection: the context
 * must still be registered, the type defaults to the context's main type.
 */
class IntellijDriver : Driver {

  override fun connect(url: String?, info: Properties?): Connection? {
    // Returning null for a URL it does not accept follows the JDBC Driver contract, so other
    // drivers can be tried.
    if (url == null || !acceptsURL(url)) return null
    // Parts without '=' are dropped. Keys and values are URL-decoded as UTF-8, and a repeated key
    // keeps its last value.
    val params = url.substringAfter('?').split('&').filter { '=' in it }
      .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val contextId = params[IntellijConnection.CONTEXT_PARAM] ?: throw SQLException("No generation context in $url")
    // A malformed id makes UUID.fromString throw IllegalArgumentException rather than
    // SQLException.
    val context = LiquibaseGenerationContextRegistry.get(UUID.fromString(contextId))
      ?: throw SQLException("Generation context $contextId is not registered")
    // The context's main type is used when the parameter is absent or DbType.parse returns null.
    val dbType = params[IntellijConnection.DB_TYPE_PARAM]?.let { DbType.parse(it, null) } ?: context.mainDbType
    return IntellijConnection(context.project, context, dbType)
  }

  /**
   * The prefix must be followed directly by '?', so a bare prefix is not accepted.
   */
  override fun acceptsURL(url: String?): Boolean = url != null && url.startsWith(IntellijDatabase.URL_PREFIX + "?")

  override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = emptyArray()

  override fun getMajorVersion(): Int = 1

  override fun getMinorVersion(): Int = 0

  override fun jdbcCompliant(): Boolean = false

  override fun getParentLogger(): Logger = Logger.getLogger(IntellijDriver::class.java.name)
}
