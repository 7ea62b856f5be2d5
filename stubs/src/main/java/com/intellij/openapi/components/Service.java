// Stand-in for the IDE host (platform): marks a light service
package com.intellij.openapi.components;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Service {
  Level[] value() default {};
  enum Level { APP, PROJECT }
}
