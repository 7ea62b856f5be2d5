// Stand-in for the IDE host (platform): something with a lifetime, disposed through Disposer
package com.intellij.openapi;
public interface Disposable { void dispose(); }
