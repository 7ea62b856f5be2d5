// Stand-in for the IDE host (JPA model): loads the project's JPA model from .idea/jpa-model.xml and finds entity classes
package com.intellij.jpa.jpb.model.backend.ed.indexing

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.jpa.jpb.model.db.HibernateSqlType
import com.intellij.jpa.jpb.model.model.AssociationType
import com.intellij.jpa.jpb.model.model.Datatypes
import com.intellij.jpa.jpb.model.model.Entity
import com.intellij.jpa.jpb.model.model.EntityAttribute
import com.intellij.jpa.jpb.model.model.IdGenerator
import com.intellij.jpa.jpb.model.model.Index
import com.intellij.jpa.jpb.model.model.JoinColumn
import com.intellij.jpa.jpb.model.model.OtherDatatype
import com.intellij.jpa.jpb.model.model.SoftDeleteModel
import com.intellij.jpa.jpb.model.orm.jpa.JpaPersistenceUnit
import com.intellij.jpa.jpb.model.util.annotation.JoinTable
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

class EntitySearch(val project: Project) {
  private var loadedStamp = -1L
  private var loaded: List<JpaPersistenceUnit> = emptyList()

  val modelFile: File get() = File(project.basePath, ".idea/$MODEL_FILE")

  val units: List<JpaPersistenceUnit>
    @Synchronized get() {
      val stamp = if (modelFile.isFile) modelFile.lastModified() else 0L
      if (stamp != loadedStamp) {
        loaded = if (stamp == 0L) emptyList() else parse(modelFile)
        loadedStamp = stamp
      }
      return loaded
    }

  val entities: List<Entity> get() = units.flatMap { it.jpaEntities }.distinct()

  fun findEntity(fqnOrName: String): Entity? = entities.firstOrNull { it.fqn == fqnOrName } ?: entities.firstOrNull { it.name == fqnOrName }

  fun findByQualifiedName(fqn: String): PsiClass? {
    val path = fqn.substringBefore('$').replace('.', '/') + ".java"
    val psiManager = PsiManager.getInstance(project)
    for (root in JpbVfsUtil.getProjectSourceRoots(project, JavaModuleSourceRootTypes.SOURCES.toSet())) {
      val file = root.findFileByRelativePath(path)?.let { psiManager.findFile(it) } ?: continue
      return ModelPsiClass(file, fqn, findEntity(fqn))
    }
    return null
  }

  fun getClassesIn(file: PsiFile): Array<PsiClass> {
    val path = file.virtualFile?.path ?: return emptyArray()
    return entities.mapNotNull { e -> e.fqn?.takeIf { path.endsWith("/" + it.replace('.', '/') + ".java") }?.let { ModelPsiClass(file, it, e) } }
      .toTypedArray()
  }

  private fun parse(file: File): List<JpaPersistenceUnit> {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
    val result = mutableListOf<JpaPersistenceUnit>()
    val byKey = mutableMapOf<String, Entity>()
    val pending = mutableListOf<Pair<Entity, Element>>()
    for (unitTag in root.children("persistence-unit")) {
      val unitEntities = unitTag.children("entity").map { tag ->
        Entity(tag.attr("name")!!, tag.attr("class"), tag.attr("table"), tag.attr("schema"), tag.attr("catalog"), tag.flag("embeddable")).apply {
          project = this@EntitySearch.project
          comment = tag.attr("comment")
          isAudited = tag.flag("audited")
          indexes = tag.children("index").map { Index(it.attr("name"), it.list("columns"), it.flag("unique")) }
          uniqueConstraints = tag.children("unique-constraint").map { Index(it.attr("name"), it.list("columns"), true) }
          name.let { byKey[it] = this }
          fqn?.let { byKey[it] = this }
          pending += this to tag
        }
      }
      val moduleName = unitTag.attr("module")
      val module = moduleName?.let { ModuleManager.getInstance(project).findModuleByName(it) } ?: project.modules.firstOrNull()
      result += JpaPersistenceUnit(unitTag.attr("name"), module, unitEntities)
    }
    for ((entity, tag) in pending) {
      entity.parentEntity = tag.attr("parent")?.let { byKey[it] }
      entity.attributeList = tag.children("attribute").map { parseAttribute(it, byKey).also { a -> a.entity = entity } }
    }
    return result
  }

  private fun parseAttribute(tag: Element, byKey: Map<String, Entity>): EntityAttribute {
    val typeName = tag.attr("type") ?: "java.lang.String"
    val type = Datatypes.BasicDatatype.byFqn(typeName) ?: byKey[typeName] ?: OtherDatatype(typeName)
    val isId = tag.flag("id")
    val association = tag.attr("association")?.let { AssociationType.valueOf(it.uppercase().replace('-', '_')) }
    val toOne = association == AssociationType.MANY_TO_ONE || association == AssociationType.ONE_TO_ONE
    val column = tag.attr("column") ?: tag.attr("join-column")?.takeIf { toOne } ?: tag.children("join-column").firstOrNull()?.attr("name")?.takeIf { toOne }
    return EntityAttribute(
      tag.attr("name")!!, column, type, isId, tag.flag("unique"), tag.attr("nullable")?.toBoolean() ?: !isId,
      tag.int("length"), tag.int("precision"), tag.int("scale"),
    ).apply {
      generator = (tag.attr("generator") ?: tag.attr("sequence")?.let { "SEQUENCE" })?.let {
        IdGenerator(it.uppercase(), tag.attr("sequence"), tag.int("allocation-size"), tag.int("initial-value"))
      }
      this.association = association
      mappedBy = tag.attr("mapped-by")
      joinColumns = tag.attr("join-column")?.let { listOf(JoinColumn(it, tag.attr("referenced-column"), isNullable)) }
        ?: tag.children("join-column").map { parseJoinColumn(it) }
      tag.children("join-table").firstOrNull()?.let { joinTable = parseJoinTable(it) }
      collectionTable = tag.children("collection-table").firstOrNull()?.let { parseJoinTable(it) }
      softDelete = tag.attr("soft-delete-column")?.let { SoftDeleteModel(it) }
      columnDefinition = tag.attr("column-definition")
      comment = tag.attr("comment")
      defaultValue = tag.attr("default-value")
      isLob = tag.flag("lob")
      enumerated = tag.attr("enumerated")
      jdbcType = HibernateSqlType.parse(tag.attr("jdbc-type"))
      converterType = tag.attr("converter-type")
      onDelete = tag.attr("on-delete")
    }
  }

  private fun parseJoinColumn(tag: Element) = JoinColumn(tag.attr("name"), tag.attr("referenced-column"), tag.attr("nullable")?.toBoolean() ?: true)

  private fun parseJoinTable(tag: Element) =
    JoinTable(tag.attr("name") ?: "", tag.children("join-column").map { parseJoinColumn(it) }, tag.children("inverse-join-column").map { parseJoinColumn(it) }, tag.attr("schema"))

  private fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

  private fun Element.attr(name: String): String? = getAttribute(name).takeIf { hasAttribute(name) && it.isNotBlank() }
  private fun Element.flag(name: String) = attr(name).toBoolean()
  private fun Element.int(name: String) = attr(name)?.trim()?.toInt()
  private fun Element.list(name: String) = attr(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

  companion object {
    const val MODEL_FILE = "jpa-model.xml"

    @JvmStatic
    fun getInstance(project: Project): EntitySearch = project.getService(EntitySearch::class.java)
  }
}
