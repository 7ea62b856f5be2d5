/*
 * Describes how JPA attribute types map to DB2 column types for Liquibase DDL. The init block
 * builds four immutable tables: type names, JDBC type code names, synonym groups and column
 * default values. Most of these start from the shared LiquibaseTypes tables and override
 * DB2-specific entries. The precisionChanged, typeChanged and lengthChanged overrides decide
 * whether a difference between an attribute and an existing column counts as a change. They make
 * exceptions for a column size of 5 when the attribute has no size, for UUIDs in 36-long char
 * columns and for large CLOBs.
 */
package com.intellij.liquibase.orm.ddl

import com.google.common.collect.ImmutableMap
import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.model.Datatype
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.openapi.project.Project

class Db2MappingSettings(override val project: Project) : DbMappingSettings {
    private val liquibaseTypes = LiquibaseTypes(project)
    override val mappingTypes: Map<Datatypes.BasicDatatype, String>
    override val jdbcTypeCodeMappings: Map<HibernateSqlType, String>
    override val sqlSynonymTypes: Map<String, Collection<String>>
    override val defaultValues: Map<Datatypes.BasicDatatype, String>

    init {
        // The LinkedHashMap copy keeps the shared insertion order, and the put sets Byte to
        // SMALLINT, replacing any shared entry, before the map is frozen.
        mappingTypes = ImmutableMap.copyOf(
            LinkedHashMap(liquibaseTypes.DATABASE_INDEPENDENT_TYPES).apply {
                put(Datatypes.BasicDatatype.Byte, "SMALLINT")
            }
        )

        // Map plus keeps the right-hand value when keys clash, so these DB2 names override the
        // shared JDBC type code names.
        jdbcTypeCodeMappings = liquibaseTypes.JDBC_TYPE_CODE_TYPES + mapOf(
            HibernateSqlType.BIT          to "BOOLEAN",
            HibernateSqlType.JSON         to "CLOB",
            HibernateSqlType.LONG32NVARCHAR  to "NCLOB",
            HibernateSqlType.LONGVARCHAR     to "CLOB",
            HibernateSqlType.LONGNVARCHAR    to "NCLOB",
            HibernateSqlType.NCHAR           to "CHAR",
            HibernateSqlType.TINYINT         to "SMALLINT",
            HibernateSqlType.GEOGRAPHY       to "BLOB",
            HibernateSqlType.GEOMETRY        to "BLOB",
            HibernateSqlType.VARBINARY       to "BLOB",
            HibernateSqlType.BINARY          to "BLOB",
            HibernateSqlType.POINT           to "BLOB",
            HibernateSqlType.INET            to "BLOB"
        )

        sqlSynonymTypes = createSynonymMap(project, mapOf(
            "INT" to listOf("SMALLINT"),
            "BIGINT" to emptyList(),
            "DOUBLE" to listOf("double precision", "FLOAT", "real", "DECFLOAT"),
            "DECIMAL" to listOf("dec", "numeric", "DECFLOAT"),
            "CHAR" to listOf("character", "NCHAR", "national char", "national character", "CHAR () FOR BIT DATA"),
            "VARCHAR" to listOf("character varying", "char varying", "NVARCHAR", "CLOB", "NCLOB",
                "GRAPHIC", "VARGRAPHIC", "XML", "VARCHAR () FOR BIT DATA"),
            "BLOB" to listOf("ROWID", "CHAR () FOR BIT DATA", "VARCHAR () FOR BIT DATA",
                "BINARY", "VARBINARY", "XML"),
            "CLOB" to listOf("DBCLOB", "XML"),
            "BOOLEAN" to setOf("SMALLINT"),
            "DATE" to emptyList(),
            "DATETIME" to listOf("timestamp with time zone", "timestamp without time zone", "TIMESTAMP"),
            "TIME" to listOf("time with time zone", "TIME WITHOUT TIME ZONE")
        ))

        // Later puts overwrite earlier ones, so a type listed in both DATE_TYPES and
        // DATETIME_TYPES ends up with current_timestamp.
        defaultValues = ImmutableMap.copyOf(
            LinkedHashMap<Datatypes.BasicDatatype, String>().apply {
                put(Datatypes.BasicDatatype.Boolean, "false")
                put(Datatypes.BasicDatatype.ByteArray, "''")
                DATE_TYPES.forEach { put(it, "current_date") }
                DATETIME_TYPES.forEach { put(it, "current_timestamp") }
                put(Datatypes.BasicDatatype.BigDecimal, "0")
                put(Datatypes.BasicDatatype.Double, "0")
                put(Datatypes.BasicDatatype.Integer, "0")
                put(Datatypes.BasicDatatype.Long, "0")
                put(Datatypes.BasicDatatype.String, "''")
                TIME_TYPES.forEach { put(it, "current_time") }
            }
        )
    }

    override fun precisionChanged(
        attributeColumnSize: Int?,
        dbColumnSizeInt: Int?,
        attributeSqlType: String,
        dbSqlType: String
    ): Boolean {
        // A column of size 5 with no attribute size is never reported as a precision change.
        if (attributeColumnSize == null && dbColumnSizeInt == 5) {
            return false
        }
        // Otherwise the sizes must differ, and in addition the column size must be missing or at
        // most 1000, or the attribute size must be non-zero. For example, attribute null against
        // column 2000 gives false, while attribute 255 against column 2000 gives true.
        return dbColumnSizeInt != attributeColumnSize &&
                (dbColumnSizeInt == null || dbColumnSizeInt <= 1000 ||
                        (attributeColumnSize != null && attributeColumnSize != 0))
    }

    override fun typeChanged(datatype: Datatype, attrMappedSqlType: String, dbType: String, oldLength: Int): Boolean {
        val columnDbType = dbType.lowercase()
        var attributeType = attrMappedSqlType.lowercase()
        // UUIDs stored in a fixed 36-character column are treated as char
        if (isConvertibleType(columnDbType, "varchar") || isConvertibleType(columnDbType, "char")) {
            // Only a UUID attribute over a varchar or char column of exactly 36 is compared as
            // char instead of its mapped SQL type.
            if (oldLength == PRIMARY_KEY_UUID_LENGTH) {
                if (Datatypes.BasicDatatype.UUID.isSame(datatype)) {
                    attributeType = "char"
                }
            }
        }
        // A varchar or nvarchar attribute over a char or nchar column longer than 1 is not a type
        // change; a length of 1 falls through to the convertibility check.
        if ("char" == columnDbType || "nchar" == columnDbType) {
            if (("varchar" == attributeType || "nvarchar" == attributeType) && oldLength > 1) {
                return false
            }
        }
        return !isConvertibleType(attributeType, columnDbType)
    }

    override fun lengthChanged(attrSqlType: String, dbSqlType: String, attrColumnSize: Int?, dbColumnSize: Int?): Boolean {
        // Only differences that the shared check already reports are filtered further here.
        val changed = super.lengthChanged(attrSqlType, dbSqlType, attrColumnSize, dbColumnSize)
        if (!changed) {
            return false
        }

        // A large CLOB column matches a clob attribute without an explicit size
        if ("clob".equals(dbSqlType, true) && LiquibaseTypes.isClobType(attrSqlType)) {
            // For example, a CLOB column of size 1048576 or more with no attribute size is
            // unchanged, while an explicit attribute size or a smaller column still counts as
            // changed.
            return !(dbColumnSize != null && dbColumnSize >= CLOB_SIZE && attrColumnSize == null)
        }
        return true
    }

    companion object {
        private const val PRIMARY_KEY_UUID_LENGTH: Int = 36
        private const val CLOB_SIZE: Int = 1048576
    }
}
