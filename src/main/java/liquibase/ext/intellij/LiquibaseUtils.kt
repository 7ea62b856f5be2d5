package liquibase.ext.intellij

import com.intellij.liquibase.orm.ColumnDefinitionType
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider
import liquibase.database.Database
import liquibase.ext.intellij.database.IntellijDatabase
import liquibase.snapshot.DatabaseSnapshot
import liquibase.structure.core.Column

object LiquibaseUtils {
  /** Whichever side of a diff is the ORM model, or null. */
  @JvmStatic
  fun getIntellijDatabase(referenceDatabase: Database?, comparisonDatabase: Database?): IntellijDatabase? =
    referenceDatabase as? IntellijDatabase ?: comparisonDatabase as? IntellijDatabase

  @JvmStatic
  fun getIntellijDatabase(snapshot: DatabaseSnapshot): IntellijDatabase? = snapshot.database as? IntellijDatabase

  /**
   * Sets the type and nullability of a model column from the attribute it maps to, and
   * marks it with the generation context ("generationContext"), by which HColumnComparator compares
   * its type with a database column's. A column no attribute maps to is left untyped.
   */
  @JvmStatic
  fun setColumnDatatype(column: Column, database: IntellijDatabase) {
    val context = database.generationContext ?: return
    val table = column.relation ?: return
    val schema = table.schema?.takeIf { !it.isDefault }?.name
    val generator = database.liquibaseGenerator
    val info = generator.getTableAttributes(schema, table.name, database.ormEntitiesToProcess) ?: return
    val provider = OrmDiffModelProvider.getForFramework(database.ormFramework)
    val factory = database.dbObjectFactory
    val attribute = info.ormAttributes.firstOrNull { attr ->
      provider.getColumnName(attr, info.ormEntity)?.let { factory.createColumn(it).name.equals(column.name, ignoreCase = true) } == true
    } ?: return
    val javaType = generator.getJavaType(attribute, context)
    column.type = javaType.toLiquibaseDataType(context)
    column.setNullable(generator.isNullable(attribute) && (javaType as? ColumnDefinitionType)?.isNotNull != true)
    column.setAttribute(GENERATION_CONTEXT, context.id)
  }

  const val GENERATION_CONTEXT = "generationContext"
}
