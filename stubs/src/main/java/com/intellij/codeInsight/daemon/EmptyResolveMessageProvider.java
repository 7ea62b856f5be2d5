// Stand-in for the IDE host (platform): message for a reference that does not resolve
package com.intellij.codeInsight.daemon;
public interface EmptyResolveMessageProvider { String getUnresolvedMessagePattern(); }
