// Stand-in for the IDE host (platform): string helpers
package com.intellij.openapi.util.text;
public final class StringUtil {
  private StringUtil() {}
  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
  public static boolean isNotEmpty(String s) { return !isEmpty(s); }
  public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
}
