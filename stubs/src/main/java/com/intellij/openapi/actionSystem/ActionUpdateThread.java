// Stand-in for the IDE host (platform): the thread an action's update runs on
package com.intellij.openapi.actionSystem;
public enum ActionUpdateThread { EDT, BGT }
