// Stand-in for the IDE host (JPA model): help topics as documentation URLs
package com.intellij.jpa.jpb.model.help

object JpaHelpConstants {
  object Jboss {
    const val hibernateEnvers = "https://hibernate.org/orm/envers/"
  }

  object PluginDoc {
    const val changelogTemplates = "help:https://docs.liquibase.com/concepts/changelogs/home.html"
    const val customTypeMappings = "help:https://docs.liquibase.com/concepts/data-type-handling.html"
  }
}

fun helpUrlWithoutPrefix(topic: String): String = topic.removePrefix("help:")
