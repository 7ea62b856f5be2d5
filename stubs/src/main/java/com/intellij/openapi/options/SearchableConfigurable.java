// Stand-in for the IDE host (platform UI): a settings page with a stable id
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();
}
