// Stand-in for the IDE host (JPA model): helpers over the model, the project's libraries and PSI
package com.intellij.jpa.jpb.model.util

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacadeImpl
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.jpa.jpb.model.LetterIcon
import com.intellij.jpa.jpb.model.backend.ed.indexing.EntitySearch
import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.orm.model.OrmEntity
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Color
import java.io.File
import javax.swing.Icon

val PsiElement.module: Module? get() = ModuleUtilCore.findModuleForPsiElement(this)

fun PsiElement.module(): Module? = ModuleUtilCore.findModuleForPsiElement(this)

private fun libraryNames(project: Project): List<String> =
  OrderEnumerator.orderEntries(project).librariesOnly().classes().roots.map { it.name }

private fun hasLibrary(project: Project, artifact: String) = libraryNames(project).any { it.startsWith("$artifact-") || it == "$artifact.jar" }

object ActionUtils {
  @JvmStatic
  fun <T> findStructureNodeLogicalModelByType(node: NodeDescriptor<*>, type: Class<T>): T? =
    generateSequence(node) { it.parentDescriptor }.map { it.element }.firstOrNull { type.isInstance(it) }?.let(type::cast)
}

object DbUtils {
  @JvmField
  val NATIVE_LIBS_ROOT: String = System.getProperty("user.home") + File.separator + ".jpb" + File.separator + "native"
}

object DependenciesUtils {
  @JvmStatic
  fun isHibernateProject(project: Project): Boolean = hasLibrary(project, "hibernate-core")
}

object DiffHelper {
  @JvmStatic
  fun hasLiquibaseLibrary(project: Project): Boolean = hasLibrary(project, "liquibase-core")

  @JvmStatic
  fun getDataSourceByUrl(project: Project, url: String): LocalDataSource? =
    DbPsiFacadeImpl.getInstance(project).dataSources.mapNotNull { DataSourceFun.getLocalDataSource(it) }
      .firstOrNull { it.url?.trimEnd('/').equals(url.trim().trimEnd('/'), true) }
}

object EntityUtil {
  @JvmStatic
  fun getPackageName(psiClass: PsiClass): String? = psiClass.qualifiedName?.substringBeforeLast('.', "")?.ifEmpty { null }
}

object FileTypeUtil {
  @JvmStatic
  fun isSqlFile(file: PsiFile): Boolean = file.name.endsWith(".sql", true) || file.fileType.name.equals("SQL", true)
}

object JpaUiUtil {
  private val colors = mapOf(
    DbType.POSTGRES to Color(0x33, 0x67, 0x91), DbType.MYSQL to Color(0x00, 0x75, 0x8F), DbType.MARIA to Color(0xC0, 0x76, 0x5A),
    DbType.ORACLE to Color(0xC7, 0x46, 0x34), DbType.MSSQL to Color(0xA9, 0x1D, 0x22), DbType.DB2 to Color(0x1F, 0x70, 0xC1),
    DbType.H2 to Color(0x00, 0x4B, 0x8D), DbType.HSQL to Color(0x55, 0x55, 0x55),
  )

  @JvmStatic
  fun getDbTypeIcon(dbType: DbType): Icon? = colors[DbType.getMainType(dbType)]?.let { LetterIcon(dbType.presentableName.take(1), it) }
}

object JpaUtils {
  @JvmStatic
  fun isUltimate(): Boolean = System.getProperty("stub.ide.edition").equals("ultimate", true)

  @JvmStatic
  fun isJpaProject(project: Project, module: Module?): Boolean =
    EntitySearch.getInstance(project).units.any { (module == null || it.module == module) && it.entities.isNotEmpty() }

  @JvmStatic
  fun isHibernateEnversProject(project: Project, module: Module?): Boolean =
    EntitySearch.getInstance(project).units.filter { module == null || it.module == module }.any { u -> u.jpaEntities.any { it.isAudited } }
      || hasLibrary(project, "hibernate-envers")
}

object OrmUtil {
  fun getOrmEntityForPsiClass(psiClass: PsiClass): OrmEntity? =
    psiClass.qualifiedName?.let { EntitySearch.getInstance(psiClass.project).findEntity(it) }?.takeIf { !it.isEmbeddable }

  fun getEntityByOrmEntity(ormEntity: OrmEntity): Entity? = ormEntity as? Entity
}

object SUastUtils {
  @JvmStatic
  fun getContainingClass(element: PsiElement): PsiClass? = generateSequence(element) { it.parent }.firstOrNull { it is PsiClass } as PsiClass?
}
