// Stand-in for the IDE host (platform): marks a string as not needing localization (no effect)
package com.intellij.openapi.util;
import java.lang.annotation.*;
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface NlsSafe {}
