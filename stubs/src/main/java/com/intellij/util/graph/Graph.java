// Stand-in for the IDE host (platform): a directed graph
package com.intellij.util.graph;
import java.util.Collection;
import java.util.Iterator;
public interface Graph<N> {
  Collection<N> getNodes();
  Iterator<N> getIn(N n);
  Iterator<N> getOut(N n);
}
