// Stand-in for the IDE host (platform): an open project (a folder on disk)
package com.intellij.openapi.project;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
public interface Project extends UserDataHolder, Disposable {
  String getName();
  String getBasePath();
  boolean isDisposed();
  boolean isOpen();
  boolean isDefault();
  MessageBus getMessageBus();
  <T> T getService(Class<T> serviceClass);
  void save();
}
