// Stand-in for the IDE host (platform): Java source root kinds (src/main/java, src/test/java)
package org.jetbrains.jps.model.java

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class JavaSourceRootType private constructor(private val test: Boolean, private val dir: String) : JpsModuleSourceRootType<Any?> {
  override fun isForTests() = test
  override fun toString() = dir
  companion object {
    @JvmField val SOURCE = JavaSourceRootType(false, "java")
    @JvmField val TEST_SOURCE = JavaSourceRootType(true, "java")
  }
}

class JavaResourceRootType private constructor(private val test: Boolean) : JpsModuleSourceRootType<Any?> {
  override fun isForTests() = test
  override fun toString() = "resources"
  companion object {
    @JvmField val RESOURCE = JavaResourceRootType(false)
    @JvmField val TEST_RESOURCE = JavaResourceRootType(true)
  }
}

object JavaModuleSourceRootTypes {
  @JvmField val SOURCES: Set<JavaSourceRootType> = setOf(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE)
  @JvmField val RESOURCES: Set<JavaResourceRootType> = setOf(JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE)
}
