// Stand-in for the IDE host (platform): localization-context annotations (no effect)
package com.intellij.openapi.util;
import java.lang.annotation.*;
public final class NlsContexts {
  private NlsContexts() {}
  @Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE}) public @interface Label {}
  @Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE}) public @interface DialogTitle {}
}
