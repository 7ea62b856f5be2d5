// Stand-in for the IDE host (platform): object carrying user data by Key
package com.intellij.openapi.util;
public interface UserDataHolder {
  <T> T getUserData(Key<T> key);
  <T> void putUserData(Key<T> key, T value);
}
