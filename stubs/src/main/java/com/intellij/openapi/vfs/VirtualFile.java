// Stand-in for the IDE host (platform): a file or folder (real files: see LocalFileSystem; in-memory: LightVirtualFile)
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * getCharset is fixed to UTF-8 and refresh does nothing here, whereas the IntelliJ Platform picks
 * a charset per file and refresh re-reads changes from disk.
 */
public abstract class VirtualFile extends UserDataHolderBase {
  public abstract String getName();
  public abstract String getPath();
  public abstract VirtualFile getParent();
  public abstract VirtualFile[] getChildren();
  public abstract boolean isDirectory();
  public abstract boolean exists();
  public abstract boolean isWritable();
  public abstract long getLength();
  public abstract long getTimeStamp();
  public abstract byte[] contentsToByteArray() throws IOException;
  public abstract void setBinaryContent(byte[] content) throws IOException;
  public abstract VirtualFile createChildData(Object requestor, String name) throws IOException;
  public abstract VirtualFile createChildDirectory(Object requestor, String name) throws IOException;
  public abstract void delete(Object requestor) throws IOException;
  public abstract Path toNioPath();
  public boolean isValid() { return exists(); }
  public boolean isInLocalFileSystem() { return true; }
  public String getUrl() { return "file://" + getPath(); }
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public String getExtension() { String n = getName(); int i = n.lastIndexOf('.'); return i < 0 ? null : n.substring(i + 1); }
  public String getNameWithoutExtension() { String n = getName(); int i = n.lastIndexOf('.'); return i < 0 ? n : n.substring(0, i); }
  public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFileName(getName()); }
  public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(contentsToByteArray()); }
  public void refresh(boolean asynchronous, boolean recursive) { }
  public VirtualFile findChild(String name) {
    for (VirtualFile c : getChildren()) if (c.getName().equals(name)) return c;
    return null;
  }
  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile f = this;
    for (String part : relPath.replace('\\', '/').split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      f = part.equals("..") ? f.getParent() : f.findChild(part);
      if (f == null) return null;
    }
    return f;
  }
  @Override public String toString() { return getUrl(); }
}
