// Stand-in for the IDE host (platform): XML serialization annotation (informative; the stand-in persists state as Java beans)
package com.intellij.util.xmlb.annotations;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
public @interface Tag { String value() default ""; }
