// Stand-in for the IDE host (platform): a gutter mark on an element (icon, tooltip, click handler)
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import java.util.function.Supplier;
import javax.swing.Icon;

public class LineMarkerInfo<T extends PsiElement> {
  private final T element;
  private final TextRange range;
  private final Icon icon;
  private final Function<? super T, String> tooltipProvider;
  private final GutterIconNavigationHandler<T> navigationHandler;
  private final GutterIconRenderer.Alignment alignment;
  private final Supplier<String> accessibleNameProvider;

  public LineMarkerInfo(T element, TextRange range, Icon icon, Function<? super T, String> tooltipProvider,
                        GutterIconNavigationHandler<T> navHandler, GutterIconRenderer.Alignment alignment, Supplier<String> accessibleNameProvider) {
    this.element = element; this.range = range; this.icon = icon; this.tooltipProvider = tooltipProvider;
    this.navigationHandler = navHandler; this.alignment = alignment; this.accessibleNameProvider = accessibleNameProvider;
  }
  public LineMarkerInfo(T element, TextRange range, Icon icon, Object unused, Function<? super T, String> tooltipProvider,
                        GutterIconNavigationHandler<T> navHandler, GutterIconRenderer.Alignment alignment) {
    this(element, range, icon, tooltipProvider, navHandler, alignment, null);
  }
  public T getElement() { return element; }
  public TextRange getRange() { return range; }
  public int getStartOffset() { return range.getStartOffset(); }
  public int getEndOffset() { return range.getEndOffset(); }
  public Icon getIcon() { return icon; }
  /**
   * The platform's version also returns null when the element is no longer valid; this stub calls
   * the provider for any non-null element.
   */
  public String getLineMarkerTooltip() { return tooltipProvider == null || element == null ? null : tooltipProvider.fun(element); }
  public GutterIconNavigationHandler<T> getNavigationHandler() { return navigationHandler; }
  public GutterIconRenderer.Alignment getAlignment() { return alignment; }
  public String getAccessibleName() { return accessibleNameProvider == null ? null : accessibleNameProvider.get(); }
}
