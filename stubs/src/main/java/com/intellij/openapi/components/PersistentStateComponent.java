// Stand-in for the IDE host (platform): a service whose state the host loads and saves (.idea/<Service>.xml)
package com.intellij.openapi.components;
public interface PersistentStateComponent<T> {
  T getState();
  void loadState(T state);
  default void noStateLoaded() {}
  default void initializeComponent() {}
}
