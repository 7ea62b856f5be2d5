package liquibase.ext.intellij.database.connection

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.liquibase.orm.LiquibaseGenerationContext
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator
import com.intellij.openapi.project.Project
import liquibase.ext.intellij.database.IntellijDatabase
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.DatabaseMetaData

/**
 * A JDBC connection to no server: it carries the project, the diff's generation context and the
 * database type the ORM model is rendered for. Liquibase wraps it in a JdbcConnection, and
 * IntellijDatabase reads the model through it.
 */
class IntellijConnection(
  private val project: Project,
  private val generationContext: LiquibaseGenerationContext,
  private val dbType: DbType,
) : Connection by modelConnection(url(generationContext, dbType), "Intellij Psi Class Metadata") {

  fun getProject(): Project = project

  fun getGenerationContext(): LiquibaseGenerationContext = generationContext

  fun getDbType(): DbType = dbType

  fun getLiquibaseGenerator(): LiquibaseGenerator = generationContext.getGenerator(dbType)

  companion object {
    const val CONTEXT_PARAM = "generationContext"
    const val DB_TYPE_PARAM = "dbType"

    /** The URL IntellijDriver opens again, e.g. "jpab?generationContext=<uuid>&dbType=postgres". */
    @JvmStatic
    fun url(context: LiquibaseGenerationContext, dbType: DbType): String =
      "${IntellijDatabase.URL_PREFIX}?$CONTEXT_PARAM=${context.id}&$DB_TYPE_PARAM=${dbType.id}"
  }
}

/**
 * A connection that answers Liquibase's bookkeeping calls (URL, product name, auto-commit, empty
 * keyword lists) and nothing else: no statement can run on it.
 */
internal fun modelConnection(url: String, productName: String): Connection {
  val metaData = Proxy.newProxyInstance(DatabaseMetaData::class.java.classLoader, arrayOf(DatabaseMetaData::class.java)) { _, method, _ ->
    when (method.name) {
      "getURL" -> url
      "getDatabaseProductName" -> productName
      "getUserName" -> null
      else -> defaultValue(method.returnType)
    }
  } as DatabaseMetaData
  return Proxy.newProxyInstance(Connection::class.java.classLoader, arrayOf(Connection::class.java)) { _, method, _ ->
    when (method.name) {
      "getMetaData" -> metaData
      "getAutoCommit" -> true
      "createStatement", "prepareStatement", "prepareCall" ->
        throw java.sql.SQLFeatureNotSupportedException("No statements on a model connection: $url")
      else -> defaultValue(method.returnType)
    }
  } as Connection
}

private fun defaultValue(type: Class<*>): Any? = when (type) {
  java.lang.Boolean.TYPE -> false
  Integer.TYPE -> 0
  java.lang.Long.TYPE -> 0L
  String::class.java -> ""
  else -> null
}
