// Stand-in for the IDE host (platform): storage file name of a persistent state (informative only)
package com.intellij.openapi.components;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target({})
public @interface Storage { String value() default ""; }
