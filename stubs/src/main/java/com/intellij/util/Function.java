// Stand-in for the IDE host (platform): a function (SAM)
package com.intellij.util;
@FunctionalInterface public interface Function<Param, Result> { Result fun(Param param); }
