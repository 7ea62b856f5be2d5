// Stand-in for the IDE host (platform): a set of files (project, module, production sources...) as a predicate
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.*;
import java.util.function.Predicate;

public abstract class GlobalSearchScope {
  private final Project project;
  protected GlobalSearchScope(Project project) { this.project = project; }
  public Project getProject() { return project; }
  public abstract boolean contains(VirtualFile file);
  public GlobalSearchScope union(GlobalSearchScope other) { return of(project, f -> contains(f) || other.contains(f)); }

  public static GlobalSearchScope of(Project project, Predicate<VirtualFile> p) {
    return new GlobalSearchScope(project) { @Override public boolean contains(VirtualFile file) { return p.test(file); } };
  }
  public static GlobalSearchScope projectScope(Project project) { return of(project, f -> ProjectFileIndex.getInstance(project).isInContent(f)); }
  /**
   * All-scope equals project scope here, where the platform's all-scope also takes in libraries
   * and the JDK.
   */
  public static GlobalSearchScope allScope(Project project) { return projectScope(project); }
  public static GlobalSearchScope moduleScope(Module module) {
    Project p = module.getProject();
    return of(p, f -> module.equals(ModuleUtilCore.findModuleForFile(f, p)) && !ProjectFileIndex.getInstance(p).isInTestSourceContent(f));
  }
  public static GlobalSearchScope filesScope(Project project, Collection<? extends VirtualFile> files) { Set<VirtualFile> s = new HashSet<>(files); return of(project, s::contains); }
}
