// Stand-in for the IDE host (platform): a semantic version (major.minor.patch)
package com.intellij.util.text

class SemVer(val rawVersion: String, val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
  override fun compareTo(other: SemVer) = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
  override fun equals(other: Any?) = other is SemVer && compareTo(other) == 0
  override fun hashCode() = (major * 31 + minor) * 31 + patch
  override fun toString() = rawVersion
  companion object {
    @JvmStatic fun parseFromText(text: String?): SemVer? {
      // Takes "v1.4" as 1.4.0; the platform class returns null there.
      val m = Regex("^v?(\\d+)\\.(\\d+)(?:\\.(\\d+))?").find(text?.trim() ?: return null) ?: return null
      return SemVer(text.trim(), m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].ifEmpty { "0" }.toInt())
    }
  }
}
