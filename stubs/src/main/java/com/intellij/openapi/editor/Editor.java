// Stand-in for the IDE host (platform UI): a text editor showing a document
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface Editor {
  Document getDocument();

  @Nullable Project getProject();

  @Nullable VirtualFile getVirtualFile();
}
