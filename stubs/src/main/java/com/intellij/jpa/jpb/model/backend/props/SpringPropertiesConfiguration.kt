// Stand-in for the IDE host (JPA model): Spring Boot property sources (application*.properties in the resource roots)
package com.intellij.jpa.jpb.model.backend.props

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.jps.model.java.JavaResourceRootType
import java.io.StringReader
import java.util.Properties

class SpringProperty(val key: String, val value: String, val source: SpringPropertySource)

class SpringPropertySource(val file: VirtualFile) {
  private val properties: Properties by lazy { Properties().apply { load(StringReader(String(file.contentsToByteArray(), file.charset))) } }

  val profile: String? get() = file.nameWithoutExtension.substringAfter("application-", "").ifEmpty { null }

  fun findProperty(key: String): SpringProperty? = properties.getProperty(key)?.let { SpringProperty(key, it, this) }

  override fun toString() = file.path
}

class SpringPropertiesConfiguration(val project: Project) {
  fun loadPropertySourcesFromScope(scope: GlobalSearchScope, filter: GlobalSearchScope): List<SpringPropertySource> =
    loadAllPropertySources().filter { scope.contains(it.file) && filter.contains(it.file) }

  fun loadAllPropertySources(): List<SpringPropertySource> =
    JpbVfsUtil.getProjectSourceRoots(project, setOf(JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE)).flatMap { root ->
      listOfNotNull(root, root.findChild("config")).flatMap { dir ->
        dir.children.filter { !it.isDirectory && NAME.matches(it.name) }.sortedWith(compareBy({ it.name.length }, { it.name }))
      }
    }.map { SpringPropertySource(it) }

  /**
   * Any profile file here wins over application.properties, and only .properties files are read;
   * Spring Boot itself applies profile files only for active profiles and also reads
   * application.yml.
   */
  fun findPropertyValue(key: String): String? = loadAllPropertySources().sortedByDescending { it.profile != null }.firstNotNullOfOrNull { it.findProperty(key)?.value }

  companion object {
    private val NAME = Regex("""application(-[\w.-]+)?\.properties""")

    @JvmStatic
    fun getInstance(project: Project): SpringPropertiesConfiguration = project.getService(SpringPropertiesConfiguration::class.java)
  }
}
