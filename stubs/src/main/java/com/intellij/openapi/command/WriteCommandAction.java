// Stand-in for the IDE host (platform): undoable write commands (run at once; no undo)
package com.intellij.openapi.command;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiFile;
public final class WriteCommandAction {
  private WriteCommandAction() {}
  public static <T> T runWriteCommandAction(Project project, Computable<T> computable) { return computable.compute(); }
  public static void runWriteCommandAction(Project project, Runnable runnable) { runnable.run(); }
  public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable, PsiFile... files) { runnable.run(); }
}
