// Stand-in for the IDE host (platform): data keys of the UI
package com.intellij.openapi.actionSystem;
public class PlatformDataKeys extends PlatformCoreDataKeys { }
