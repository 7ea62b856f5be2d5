// Stand-in for the IDE host (platform): scratch files live in <user home>/.stub-ide/scratches
package com.intellij.ide.scratch

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

open class RootType(val id: String)

class ScratchRootType private constructor() : RootType("scratches") {
  companion object {
    private val instance = ScratchRootType()
    @JvmStatic fun getInstance() = instance
  }
}

class ScratchFileService private constructor() {
  /**
   * Roots sit under the user home here; the platform uses its own scratch folder.
   */
  fun getRootPath(rootType: RootType): String =
    Paths.get(System.getProperty("user.home"), ".stub-ide", rootType.id).toString().replace('\\', '/')
  companion object {
    private val instance = ScratchFileService()
    @JvmStatic fun getInstance() = instance
  }
}

object ScratchUtil {
  @JvmStatic fun isScratch(file: VirtualFile?): Boolean =
    file != null && file.path.startsWith(ScratchFileService.getInstance().getRootPath(ScratchRootType.getInstance()) + "/")
}
