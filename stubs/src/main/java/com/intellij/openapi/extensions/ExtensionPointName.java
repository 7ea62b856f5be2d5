// Stand-in for the IDE host (platform): extension point; instances come from the plugin.xml files on the class path
package com.intellij.openapi.extensions;

import com.intellij.openapi.extensions.impl.PluginRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import java.lang.reflect.Array;
import java.util.*;
import java.util.function.Function;

public class ExtensionPointName<T> {
  private static final Map<String, List<?>> APP = new HashMap<>();
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }
  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }
  public String getName() { return name; }

  public List<T> getExtensionList() {
    synchronized (APP) {
      @SuppressWarnings("unchecked") List<T> l = (List<T>) APP.get(name);
      if (l == null) { l = instances(null); APP.put(name, l); }
      return l;
    }
  }
  public List<T> getExtensionList(Project project) {
    if (project == null) return getExtensionList();
    Map<String, List<?>> cache = ((ProjectImpl) project).getExtensionCache();
    synchronized (cache) {
      @SuppressWarnings("unchecked") List<T> l = (List<T>) cache.get(name);
      if (l == null) { l = instances(project); cache.put(name, l); }
      return l;
    }
  }
  public T[] getExtensions() { return toArray(getExtensionList()); }
  public T[] getExtensions(Project project) { return toArray(getExtensionList(project)); }
  /**
   * An exception from f propagates here, whereas the platform's computeSafeIfAny logs it and goes
   * on with the next extension.
   */
  public <R> R computeSafeIfAny(Function<? super T, ? extends R> f) {
    for (T t : getExtensionList()) { R r = f.apply(t); if (r != null) return r; }
    return null;
  }

  @SuppressWarnings("unchecked")
  private List<T> instances(Project project) {
    List<T> result = new ArrayList<>();
    for (PluginRegistry.Ext e : PluginRegistry.extensions(name)) {
      try {
        // An entry with no class attribute is skipped, and a bean extension creates its
        // implementation class, while the platform creates the bean itself for bean extension
        // points.
        if (e.getClassName() == null) continue;
        result.add((T) PluginRegistry.instantiate(Class.forName(e.getClassName(), true, e.getLoader()), project));
      } catch (Exception ex) { throw new RuntimeException("Cannot create extension " + e.getClassName() + " of " + name, ex); }
    }
    return Collections.unmodifiableList(result);
  }

  @SuppressWarnings("unchecked")
  private T[] toArray(List<T> list) {
    Class<?> type = Object.class;
    String decl = PluginRegistry.INSTANCE.getExtensionPoints().get(name);
    try { if (decl != null && !decl.isEmpty()) type = Class.forName(decl, false, PluginRegistry.loader()); } catch (ClassNotFoundException ignored) { }
    return list.toArray((T[]) Array.newInstance(type, 0));
  }
  @Override public String toString() { return name; }
}
