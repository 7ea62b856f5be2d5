package com.intellij.liquibase.orm

/**
 * Runs [block] with the plug-in's class loader as the thread's context class loader, where
 * Liquibase's service locator looks for the databases, generators and serializers the plug-in
 * registers in META-INF/services.
 */
inline fun <T> runWithPluginClassLoader(block: () -> T): T {
  val thread = Thread.currentThread()
  val previous = thread.contextClassLoader
  thread.contextClassLoader = LiquibaseGenerationContext::class.java.classLoader
  try {
    return block()
  } finally {
    thread.contextClassLoader = previous
  }
}
