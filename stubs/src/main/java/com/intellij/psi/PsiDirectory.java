// Stand-in for the IDE host (platform): the PSI of a folder
package com.intellij.psi;
import com.intellij.openapi.vfs.VirtualFile;
public interface PsiDirectory extends PsiNamedElement {
  VirtualFile getVirtualFile();
  PsiDirectory getParentDirectory();
  PsiDirectory[] getSubdirectories();
  PsiFile[] getFiles();
  PsiFile findFile(String name);
  PsiDirectory findSubdirectory(String name);
  PsiDirectory createSubdirectory(String name);
}
