// Stand-in for the IDE host (platform): a computation returning a value
package com.intellij.openapi.util;
@FunctionalInterface public interface Computable<T> { T compute(); }
