/*
 * Serves a Liquibase database whose content is the ORM entity model of an open IDE project, not a
 * live server. Project, database type and generator come from an IntellijConnection wrapped in a
 * JdbcConnection or, for an OfflineConnection, from its URL, whose snapshot parameter must point
 * inside an open project. setConnection refreshes this state and then rebuilds the model object
 * factory, so the factory follows the connection set last. Entity and schema queries go through
 * the project's IntellijDatabaseManager and the framework's OrmDiffModelProvider, and return null
 * or empty results when no project or connection is available.
 */
package liquibase.ext.intellij.database;

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType;
import com.intellij.jpa.jpb.model.core.model.dbtype.MysqlType;
import com.intellij.jpa.jpb.model.liquibase.ns.PhysicalNamingStrategy;
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework;
import com.intellij.jpa.jpb.model.orm.model.OrmEntity;
import com.intellij.jpa.jpb.model.orm.model.OrmFramework;
import com.intellij.liquibase.orm.IntellijDatabaseManager;
import com.intellij.liquibase.orm.LiquibaseGenerationContext;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.LiquibaseModelObjectFactoryBean;
import com.intellij.liquibase.orm.StubLiquibaseModelObjectFactory;
import com.intellij.liquibase.orm.ddl.LiquibaseGenerator;
import com.intellij.liquibase.orm.extension.OrmDiffModelProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.DatabaseConnection;
import liquibase.database.OfflineConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.ext.intellij.database.connection.IntellijConnection;
import liquibase.ext.intellij.database.connection.IntellijDriver;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntellijDatabase extends AbstractJdbcDatabase {
    public static final String PERSISTENCE_UNIT_PROP = "persistenceUnit";
    public static final String SHORT_NAME = "intellijPsiClass";
    public static final String DEFAULT_SCHEMA = "JPA_BUDDY";
    public static final String URL_PREFIX = "jpab";

    /**
     * Only setConnection changes this, setting it to true for MySQL-family or MariaDB connections;
     * createsIndexesForForeignKeys reports it.
     */
    private boolean indexesForForeignKeys = false;
    /**
     * Set together with offlineDbType by tryParseOfflineConnection, and used only as a fallback
     * when there is no IntellijConnection.
     */
    private Project offlineProject;
    private DbType offlineDbType;
    /**
     * Chosen in the constructor and again after every setConnection, so it always matches the
     * current project and ORM framework.
     */
    private LiquibaseModelObjectFactory liquibaseModelObjectFactory;

    /**
     * No connection exists yet, so getProject returns the still-null offlineProject and the stub
     * factory is chosen here.
     */
    public IntellijDatabase() {
        setDefaultCatalogName(DEFAULT_SCHEMA);
        setDefaultSchemaName(DEFAULT_SCHEMA);
        setOutputDefaultSchema(false);
        setOutputDefaultCatalog(false);
        initLiquibaseModelObjectFactory();
    }

    /**
     * Without a generation context getOrmFramework defaults to JPA, so an offline connection that
     * resolved a project gets the bean-backed factory with a null module.
     */
    private void initLiquibaseModelObjectFactory() {
        Project project = getProject();
        if (project != null && getOrmFramework() == JpaOrmFramework.INSTANCE) {
            liquibaseModelObjectFactory = new LiquibaseModelObjectFactoryBean(project, getModule());
        } else {
            liquibaseModelObjectFactory = StubLiquibaseModelObjectFactory.INSTANCE;
        }
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public boolean requiresUsername() {
        return false;
    }

    @Override
    public String getDefaultDriver(String url) {
        // The URL must be non-null; any URL starting with the prefix, such as "jpab?x" or "jpabx",
        // maps to IntellijDriver.
        if (url.startsWith(URL_PREFIX)) {
            return IntellijDriver.class.getName();
        }
        return null;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public void setConnection(DatabaseConnection conn) {
        // The superclass call comes first so that getIntellijConnection below sees the new
        // connection.
        super.setConnection(conn);

        if (conn instanceof JdbcConnection) {
            IntellijConnection intellijConnection = getIntellijConnection();

            if (intellijConnection != null) {
                DbType dbType = intellijConnection.getDbType();

                if (dbType instanceof MysqlType || dbType == DbType.MARIA) {
                    indexesForForeignKeys = true;
                }
            }
        } else if (conn instanceof OfflineConnection) {
            tryParseOfflineConnection((OfflineConnection) conn);
        }

        // Rerun last because both the project and the ORM framework may have changed with the new
        // connection.
        initLiquibaseModelObjectFactory();
    }

    public LiquibaseGenerationContext getGenerationContext() {
        IntellijConnection intellijConnection = getIntellijConnection();
        return intellijConnection != null ? intellijConnection.getGenerationContext() : null;
    }

    /**
     * The module of the generation context; none on an offline connection.
     */
    public Module getModule() {
        LiquibaseGenerationContext context = getGenerationContext();
        return context != null ? context.getModule() : null;
    }

    public OrmFramework getOrmFramework() {
        LiquibaseGenerationContext context = getGenerationContext();
        if (context != null) {
            return context.getOrmFramework();
        }
        return JpaOrmFramework.INSTANCE;
    }

    private void tryParseOfflineConnection(OfflineConnection offlineConnection) {
        // Cleared first so that a URL which fails to parse leaves no project or type from an
        // earlier offline connection.
        offlineProject = null;
        offlineDbType = null;

        String url = offlineConnection.getURL();

        if (StringUtil.isEmpty(url)) {
            return;
        }

        // Expected form: offline:<dbms>?key=value&key=value
        Matcher matcher = Pattern.compile("offline:(\\w+)\\??(.*)").matcher(url);

        if (!matcher.matches()) {
            return;
        }

        // For "offline:postgresql?snapshot=/p/s.json", group 1 is "postgresql" and group 2 is
        // "snapshot=/p/s.json"; group 1 holds only word characters.
        String databaseShortName = matcher.group(1).toLowerCase();

        if (StringUtil.isEmpty(databaseShortName)) {
            return;
        }

        // Takes the first unique main type whose Liquibase dbms name equals the lowercased short
        // name.
        DbType foundDbType = StreamEx.of(DbType.getUniqueMainTypes())
            .findFirst(dbType -> dbType.getLiquibaseDbms().equals(databaseShortName))
            .orElse(null);

        if (foundDbType == null) {
            return;
        }

        // With no parameters, as in "offline:mysql", the method returns and both offline fields
        // stay null.
        String params = StringUtils.trimToNull(matcher.group(2));

        if (params == null) {
            return;
        }

        // Keys and values are URL-decoded; only the "snapshot" key is used and every other key is
        // ignored.
        for (String param : params.split("&")) {
            String[] split = param.split("=");

            String key = URLDecoder.decode(split[0], StandardCharsets.UTF_8);
            String value = URLDecoder.decode(split[1], StandardCharsets.UTF_8);

            if ("snapshot".equals(key)) {
                // Picks the first open project whose guessed directory is a strict ancestor of the
                // snapshot file; the file must already be known to the VFS, because no refresh is
                // requested.
                Project snapshotProject = StreamEx.of(ProjectManager.getInstance().getOpenProjects())
                    .findFirst(prj -> {
                        VirtualFile projectVf = ProjectUtil.guessProjectDir(prj);
                        if (projectVf == null) {
                            return false;
                        }

                        VirtualFile snapshotVf = VfsUtil.findFileByIoFile(new File(value), false);
                        return snapshotVf != null
                            && VfsUtilCore.isAncestor(projectVf, snapshotVf, true);
                    })
                    .orElse(null);

                // If several snapshot parameters match, the last match wins; one that matches no
                // project keeps any earlier result.
                if (snapshotProject != null) {
                    offlineProject = snapshotProject;
                    offlineDbType = foundDbType;
                }
            }
        }
    }

    @Nullable
    public IntellijConnection getIntellijConnection() {
        // Any JdbcConnection's underlying connection is cast to IntellijConnection; every other
        // connection type gives null.
        DatabaseConnection connection = getConnection();
        return connection instanceof JdbcConnection
            ? (IntellijConnection) ((JdbcConnection) connection).getUnderlyingConnection()
            : null;
    }

    @Override
    public boolean createsIndexesForForeignKeys() {
        return indexesForForeignKeys;
    }

    @Override
    public Integer getDefaultPort() {
        return 0;
    }

    @Override
    public boolean supportsInitiallyDeferrableColumns() {
        return false;
    }

    @Override
    public boolean supportsTablespaces() {
        return false;
    }

    @Override
    protected String getConnectionCatalogName() throws DatabaseException {
        // Catalog and schema are both the fixed DEFAULT_SCHEMA, whatever the connection reports.
        return getDefaultCatalogName();
    }

    @Override
    protected String getConnectionSchemaName() {
        return getDefaultSchemaName();
    }

    /**
     * Returns the constant even if a different name is passed to setDefaultSchemaName.
     */
    @Override
    public String getDefaultSchemaName() {
        return DEFAULT_SCHEMA;
    }

    @Override
    public String getDefaultCatalogName() {
        return DEFAULT_SCHEMA;
    }

    @Override
    public boolean isSafeToRunUpdate() throws DatabaseException {
        return true;
    }

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    protected String getDefaultDatabaseProductName() {
        return "Intellij Psi Class Metadata";
    }

    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        // Stricter than getDefaultDriver: "jpab?x" is accepted but "jpabx" is not.
        return conn.getURL().startsWith(URL_PREFIX + "?");
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    public Project getProject() {
        IntellijConnection intellijConnection = getIntellijConnection();
        // A live connection takes precedence; otherwise the project resolved from an offline
        // snapshot URL is used, which may be null.
        return intellijConnection != null ? intellijConnection.getProject() : offlineProject;
    }

    public LiquibaseGenerator getLiquibaseGenerator() {
        IntellijConnection intellijConnection = getIntellijConnection();

        if (intellijConnection != null) {
            return intellijConnection.getLiquibaseGenerator();
        } else {
            // On an offline connection a new generator is built on every call, and only when both
            // the project and the type were resolved.
            if (offlineDbType != null && offlineProject != null) {
                return new LiquibaseGenerator(offlineProject, null, offlineDbType);
            } else {
                return null;
            }
        }
    }

    public DbType getDbType() {
        IntellijConnection intellijConnection = getIntellijConnection();

        return intellijConnection != null ? intellijConnection.getDbType() : offlineDbType;
    }

    @Nullable
    public IntellijDatabaseManager getManager() {
        Project project = getProject();
        return project == null ? null : IntellijDatabaseManager.getInstance(project);
    }

    @NotNull
    public LiquibaseModelObjectFactory getDbObjectFactory() {
        return liquibaseModelObjectFactory;
    }

    @Nullable
    public OrmEntity findOrmEntityByTableName(@NotNull String tableName) {
        IntellijConnection intellijConnection = getIntellijConnection();
        IntellijDatabaseManager manager = getManager();
        // Needs both a live connection and a manager; offline connections therefore find no
        // entity.
        return intellijConnection != null && manager != null
            ? manager.findEntityByTableName(intellijConnection, tableName)
            : null;
    }

    public List<OrmEntity> getOrmEntitiesToProcess() {
        IntellijConnection intellijConnection = getIntellijConnection();
        IntellijDatabaseManager manager = getManager();
        return intellijConnection != null && manager != null
            ? manager.collectEntitiesToProcess(intellijConnection)
            : Collections.emptyList();
    }

    public List<OrmEntity> getAllOrmEntities() {
        IntellijConnection intellijConnection = getIntellijConnection();
        IntellijDatabaseManager manager = getManager();
        return intellijConnection != null && manager != null
            ? manager.collectAllEntities(intellijConnection)
            : Collections.emptyList();
    }

    /**
     * Gathers schema names from entity mappings and from sequences, each mapped through the
     * physical naming strategy. The LinkedHashSet keeps first-seen order and drops duplicates;
     * entities and sequences without a schema add nothing. If an entity and a sequence both name
     * the same schema, it appears once.
     */
    public Collection<String> getAllSchemaNames() {
        Project project = getProject();

        if (project == null) {
            return Collections.emptyList();
        }

        OrmDiffModelProvider ormDiffModelProvider = OrmDiffModelProvider.Companion.getForFramework(getOrmFramework());
        List<OrmEntity> entitiesToProcess = getOrmEntitiesToProcess();
        PhysicalNamingStrategy namingStrategy = PhysicalNamingStrategy.getInstance(project, getModule());

        LinkedHashSet<String> result = entitiesToProcess.stream()
            .map(ormDiffModelProvider::getSchemaName)
            .filter(StringUtil::isNotEmpty)
            .map(namingStrategy::toSchemaName)
            .collect(Collectors.toCollection(LinkedHashSet::new));

        // Offline, getDbType may be the parsed offline type; otherwise it comes from the live
        // connection.
        ormDiffModelProvider.getSequences(project, entitiesToProcess, getDbType(), null).stream()
            .map(Sequence::getSchema)
            .filter(it -> it != null)
            .map(Schema::getName)
            .filter(StringUtil::isNotEmpty)
            .map(namingStrategy::toSchemaName)
            .forEach(result::add);

        return result;
    }

    /**
     * An entity with no explicit schema belongs to the schema named DEFAULT_SCHEMA or to a schema
     * with an empty name; one with a schema is matched through compareSchema. So an unqualified
     * entity is returned for the DEFAULT_SCHEMA schema, but not for a schema named "sales".
     */
    public List<OrmEntity> getOrmEntitiesToProcess(@NotNull Schema schema) {
        String schemaName = schema.getName();
        OrmDiffModelProvider ormDiffModelProvider = OrmDiffModelProvider.Companion.getForFramework(getOrmFramework());
        PhysicalNamingStrategy physicalNamingStrategy = PhysicalNamingStrategy.getInstance(getProject(), getModule());
        return StreamEx.of(getOrmEntitiesToProcess())
            .filter(entity -> {
                String entitySchema = ormDiffModelProvider.getSchemaName(entity);
                return StringUtil.isEmpty(entitySchema)
                    ? IntellijDatabase.DEFAULT_SCHEMA.equals(schemaName) || StringUtil.isEmpty(schemaName)
                    : physicalNamingStrategy.compareSchema(entitySchema, schemaName);
            })
            .toList();
    }
}
