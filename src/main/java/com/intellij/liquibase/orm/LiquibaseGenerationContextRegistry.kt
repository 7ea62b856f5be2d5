package com.intellij.liquibase.orm

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The generation contexts of the diff runs in progress, by id.
 */
object LiquibaseGenerationContextRegistry {
  private val contexts = ConcurrentHashMap<UUID, LiquibaseGenerationContext>()

  fun get(id: UUID): LiquibaseGenerationContext? = contexts[id]

  fun register(context: LiquibaseGenerationContext) {
    contexts[context.id] = context
  }

  fun unregister(context: LiquibaseGenerationContext) {
    contexts.remove(context.id)
  }
}
