// Stand-in for the IDE host (platform): what a click on a gutter icon does
package com.intellij.codeInsight.daemon;
import java.awt.event.MouseEvent;
@FunctionalInterface public interface GutterIconNavigationHandler<T> { void navigate(MouseEvent e, T elt); }
