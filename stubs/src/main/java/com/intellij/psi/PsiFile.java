// Stand-in for the IDE host (platform): the PSI of a file
package com.intellij.psi;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
public interface PsiFile extends PsiNamedElement {
  VirtualFile getVirtualFile();
  PsiDirectory getContainingDirectory();
  @Override PsiDirectory getParent();
  FileType getFileType();
  PsiFile getOriginalFile();
  Document getFileDocument();
}
