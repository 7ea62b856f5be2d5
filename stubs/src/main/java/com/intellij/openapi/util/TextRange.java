// Stand-in for the IDE host (platform): [start, end) offsets in a text
package com.intellij.openapi.util;
/**
 * Unlike the IntelliJ Platform class, the constructor does not check that 0 <= start <= end.
 */
public class TextRange {
  private final int start, end;
  public TextRange(int start, int end) { this.start = start; this.end = end; }
  public static TextRange create(int start, int end) { return new TextRange(start, end); }
  public int getStartOffset() { return start; }
  public int getEndOffset() { return end; }
  public int getLength() { return end - start; }
  public boolean contains(int offset) { return start <= offset && offset < end; }
  public String substring(String s) { return s.substring(start, end); }
  @Override public boolean equals(Object o) { return o instanceof TextRange && ((TextRange) o).start == start && ((TextRange) o).end == end; }
  @Override public int hashCode() { return start * 31 + end; }
  @Override public String toString() { return "(" + start + "," + end + ")"; }
}
