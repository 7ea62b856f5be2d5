/*
 * A project-level service that finds Liquibase changelog files and facts about them. A changelog
 * location is read from Spring properties and resolved against resource and source roots: first
 * the module's own roots, then the project's roots, then modules linked to it in the module graph.
 * The resolved file is then returned as a VirtualFile, a PsiFile or a path relative to a base
 * directory. Separately, root changelogs are expanded through their includes under a recursion
 * guard. Apart from the project, no state is kept between calls.
 */
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.backend.props.SpringPropertiesConfiguration
import com.intellij.jpa.jpb.model.core.util.FileUtils
import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.liquibase.core.dom.DatabaseChangeLog
import com.intellij.liquibase.orm.config.DiffGenerationConfig
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import org.jetbrains.jps.model.java.JavaResourceRootType
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

@Service(Service.Level.PROJECT)
class LiquibaseManager(val project: Project) {
    /**
     * For each root, lists the root and every changelog reachable through includes, keeps those
     * with change sets and orders them by containing file name. It runs as a read action because
     * it reads DOM and PSI data.
     */
    fun collectAllChangeLogs(rootChangeLogs: Collection<DatabaseChangeLog>): Map<DatabaseChangeLog, List<DatabaseChangeLog>> =
        runReadAction {
            rootChangeLogs.associateWith {
                it.collectIncludedChangeLogsRecursive()
                    .filter { cl -> cl.hasChangeSets() }
                    .sortedBy { cl -> cl.xmlElement?.containingFile?.name }
            }
        }

    /**
     * With a module, property sources are loaded from that module's scope plus the project's
     * production scope; without one, every source is used. In each source,
     * spring.liquibase.change-log wins over liquibase.change-log, and sources with neither are
     * skipped. Locations that don't resolve are dropped, and duplicates are kept, one entry per
     * source.
     */
    fun findMainChangeLogFilesBySpringProperty(module: Module?): List<VirtualFile> {
        val springPropertiesConfiguration = SpringPropertiesConfiguration.getInstance(project)
        val propertySources = if (module != null) {
            springPropertiesConfiguration.loadPropertySourcesFromScope(
                GlobalSearchScope.moduleScope(module),
                GlobalSearchScopesCore.projectProductionScope(project)
            )
        } else {
            springPropertiesConfiguration.loadAllPropertySources()
        }
        val result = mutableListOf<VirtualFile>()
        for (propertySource in propertySources) {
            val prop = propertySource.findProperty("spring.liquibase.change-log")
                ?: propertySource.findProperty("liquibase.change-log")
                ?: continue
            // Example: "classpath:db/master.xml" becomes "db/master.xml"; a value without the
            // prefix is kept whole.
            val changeLogLocation = prop.value.substringAfter("classpath:")
            val changeLogFile = getSpringChangeLogFile(changeLogLocation, module)
            if (changeLogFile != null) {
                result.add(changeLogFile)
            }
        }
        return result
    }

    /**
     * Only the first resolved file is used. It is relativized to the module's non-generated
     * directory when there is one, otherwise to the project directory.
     */
    fun findMainChangeLogSpringPropertyPath(module: Module?): String? {
        val springChangeLog = findMainChangeLogFilesBySpringProperty(module).firstOrNull() ?: return null
        val baseDir = (if (module != null) FileUtils.guessModuleNotGeneratedDir(module) else null)
            ?: ProjectUtil.guessProjectDir(project)
            ?: return null
        return VfsUtil.getRelativePath(springChangeLog, baseDir)
    }

    /**
     * Example: a source containing "unknown__java.lang.Object" yields java.lang.Object. The
     * contains check skips the regex when the marker is absent, and the set drops repeats.
     */
    fun findUnknownTypes(changeLogSource: String?): Set<String> {
        if (changeLogSource == null || !changeLogSource.contains("unknown__")) {
            return emptySet()
        }
        val unknownTypes = mutableSetOf<String>()
        // The lazy group takes word characters, dots and backslashes up to the closing quote.
        val matcher = Pattern.compile("\"unknown__([\\w\\\\.]+?)\"")
            .matcher(changeLogSource)
        while (matcher.find()) {
            unknownTypes.add(matcher.group(1))
        }
        return unknownTypes
    }

    /**
     * Resolves against project-wide roots only, then relativizes to the project directory.
     */
    fun getSpringChangeLogPath(springChangeLogPath: String): String? {
        val changeLogFile = getSpringChangeLogFile(springChangeLogPath) ?: return null
        val baseDir = ProjectUtil.guessProjectDir(project) ?: return null
        return VfsUtil.getRelativePath(changeLogFile, baseDir)
    }

    fun getChangeLogFile(springChangeLogPath: String, module: Module? = null): PsiFile? =
        getSpringChangeLogFile(springChangeLogPath, module)?.let {
            PsiManager.getInstance(project).findFile(it)
        }

    /**
     * The first root that holds the path wins. The visited set is passed through every recursive
     * call so that each module is searched at most once.
     */
    fun getSpringChangeLogFile(springChangeLogPath: String, module: Module? = null, visited: MutableSet<Module> = HashSet()): VirtualFile? {
        val path = springChangeLogPath.removePrefix("classpath:")
        val resourceDirs = if (module != null) {
            val moduleDirs = JpbVfsUtil.getModuleSourceRoots(module, sourceTypes)
            if (moduleDirs.isNotEmpty()) moduleDirs else JpbVfsUtil.getProjectSourceRoots(project, sourceTypes)
        } else {
            JpbVfsUtil.getProjectSourceRoots(project, sourceTypes)
        }
        resourceDirs.forEach {
            // Example: "src/main/resources/db/master.xml" is looked up as "db/master.xml" under
            // each root, since roots already point inside the resources directory.
            val changeLogFile = if (path.contains("resources/")) {
                it.findFileByRelativePath(path.substringAfter("resources/"))
            } else {
                it.findFileByRelativePath(path)
            }
            if (changeLogFile != null) {
                return changeLogFile
            }
        }
        // The module-graph fallback applies only when a module was given; the null case has
        // already searched the whole project.
        if (module != null) {
            visited.add(module)
            // Not found in this module: look in the modules linked to it in the module graph
            for (depModule in ContainerUtil.newHashSet(ModuleManager.getInstance(module.project).moduleGraph().getIn(module))) {
                // The first dependent module that resolves the path wins; modules where it is not
                // found, or that were searched already (the graph may have cycles), are skipped by continue.
                if (depModule in visited) continue
                return getSpringChangeLogFile(springChangeLogPath, depModule, visited) ?: continue
            }
        }
        return null
    }

    /**
     * Uses the configured author unless it is null or blank, then falls back to the default
     * author.
     */
    fun getChangeSetAuthor(): String {
        return DiffGenerationConfig.getInstance(project).liquibaseAuthor.takeIf { !it.isNullOrBlank() }
            ?: DiffGenerationConfig.getDefaultChangeSetAuthor()
    }

    companion object {
        /**
         * Searches main and test resource roots plus every Java source root type.
         */
        internal val sourceTypes = setOf<JpsModuleSourceRootType<*>>(
            JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE,
            *JavaModuleSourceRootTypes.SOURCES.toTypedArray()
        )

        @JvmStatic
        fun getInstance(project: Project): LiquibaseManager = project.getService(LiquibaseManager::class.java)
    }
}

/**
 * Gives direct includes only: each included directory's changelogs (a missing list counts as
 * empty) plus each included file's target, with unresolved targets dropped.
 */
private fun DatabaseChangeLog.collectIncludedChangeLogs(): List<DatabaseChangeLog> {
    return includedDirectories.flatMap { it.includedChangeLogs.value.orEmpty() } +
            includedFiles.mapNotNull { it.includedChangeLog.value }
}

private fun DatabaseChangeLog.collectIncludedChangeLogsRecursive(): List<DatabaseChangeLog> {
    // Puts this changelog first, then its includes depth-first. If this changelog is already being
    // expanded further up the stack, the guard returns null and orEmpty makes it add nothing, so
    // cyclic includes end.
    return RecursionManager.doPreventingRecursion(this, false) {
        listOf(this) + collectIncludedChangeLogs().flatMap { it.collectIncludedChangeLogsRecursive() }
    }.orEmpty()
}
