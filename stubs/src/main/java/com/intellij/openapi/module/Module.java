// Stand-in for the IDE host (platform): a project module (a folder with source roots)
package com.intellij.openapi.module;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
public interface Module extends UserDataHolder, Disposable {
  String getName();
  Project getProject();
  String getModuleDirPath();
  boolean isDisposed();
  <T> T getService(Class<T> serviceClass);
}
