// Stand-in for the IDE host (platform): names a persistent state (the stand-in stores it as .idea/<Service>.xml)
package com.intellij.openapi.components;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface State {
  String name();
  Storage[] storages() default {};
}
