// Stands in for the bug-report SDK's runtime: the muted form of a theme colour.
package com.syvinor.shake.internal.utils

object ColorUtils {
    private const val MUTED_ALPHA = 0x4D

    fun applyAlpha(color: Int): Int = (color and 0x00FFFFFF) or (MUTED_ALPHA shl 24)
}
