// Stand-in for the IDE host (platform): path helpers
package com.intellij.openapi.util.io

import java.nio.file.Path
import java.nio.file.Paths

object NioPathUtil {
  @JvmStatic fun toNioPathOrNull(path: String?): Path? = path?.let { runCatching { Paths.get(it) }.getOrNull() }
}
