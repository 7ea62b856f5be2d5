// Stand-in for the IDE host (platform): production/test source scopes
package com.intellij.psi.search;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
public final class GlobalSearchScopesCore {
  private GlobalSearchScopesCore() {}
  public static GlobalSearchScope projectProductionScope(Project project) {
    return GlobalSearchScope.of(project, f -> { ProjectFileIndex i = ProjectFileIndex.getInstance(project); return i.isInContent(f) && !i.isInTestSourceContent(f); });
  }
  public static GlobalSearchScope projectTestScope(Project project) { return GlobalSearchScope.of(project, f -> ProjectFileIndex.getInstance(project).isInTestSourceContent(f)); }
}
