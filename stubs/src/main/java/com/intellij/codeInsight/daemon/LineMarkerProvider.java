// Stand-in for the IDE host (platform): makes gutter marks (registered as <codeInsight.lineMarkerProvider language=...>)
package com.intellij.codeInsight.daemon;
import com.intellij.psi.PsiElement;
import java.util.Collection;
import java.util.List;
public interface LineMarkerProvider {
  LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);
  default void collectSlowLineMarkers(List<? extends PsiElement> elements, Collection<? super LineMarkerInfo<?>> result) { }
}
