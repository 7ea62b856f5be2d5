// Stand-in for the IDE host (platform): collection helpers
package com.intellij.util.containers;
import com.intellij.util.Function;
import java.util.*;
import java.util.function.Predicate;
public final class ContainerUtil {
  private ContainerUtil() {}
  public static <T> HashSet<T> newHashSet(Iterable<? extends T> items) { HashSet<T> s = new HashSet<>(); for (T t : items) s.add(t); return s; }
  public static <T> HashSet<T> newHashSet(Iterator<? extends T> items) { HashSet<T> s = new HashSet<>(); items.forEachRemaining(s::add); return s; }
  public static <T> boolean exists(Iterable<? extends T> items, Predicate<? super T> p) { for (T t : items) if (p.test(t)) return true; return false; }
  public static <T> boolean or(Iterable<? extends T> items, Predicate<? super T> p) { return exists(items, p); }
  public static <T, V> List<V> map(Iterable<? extends T> items, Function<? super T, ? extends V> f) { List<V> l = new ArrayList<>(); for (T t : items) l.add(f.fun(t)); return l; }
}
