// Stand-in for the IDE host (platform): where a toolbar sits
package com.intellij.openapi.actionSystem;
public enum ActionToolbarPosition { TOP, BOTTOM, LEFT, RIGHT }
