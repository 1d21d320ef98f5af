@file:JvmName("SurfaceUtilsKt")

package com.miui.miwallpaper.utils

const val SURFACE_CHANGE_UNKNOWN = 0
const val ORIENTATION_CHANGE = 1
const val RESOLUTION_CHANGE = 2
const val DISPLAY_CHANGE = 3

fun changeTypeToString(type: Int): String {
    return when(type) {
        SURFACE_CHANGE_UNKNOWN -> "SURFACE_CHANGE_UNKNOWN"
        ORIENTATION_CHANGE -> "ORIENTATION_CHANGE"
        RESOLUTION_CHANGE -> "RESOLUTION_CHANGE"
        DISPLAY_CHANGE -> "DISPLAY_CHANGE"
        else -> "UNKNOWN"
    }
}

/**
 * Example: 1080x2400 to 2400x1080 is ORIENTATION_CHANGE. 1080x2400 to 720x1600 keeps the 0.45
 * ratio and gives RESOLUTION_CHANGE. A non-positive old size gives SURFACE_CHANGE_UNKNOWN. A zero
 * new height gives a non-finite ratio rather than an exception, so it ends in DISPLAY_CHANGE.
 */
fun computeSurfaceChangeType(
    oldWidth: Int,
    oldHeight: Int,
    newWidth: Int,
    newHeight: Int
): Int =
    if (oldWidth <= 0 || oldHeight <= 0) SURFACE_CHANGE_UNKNOWN
    else if (newWidth == oldHeight && newHeight == oldWidth) ORIENTATION_CHANGE
    else if (newWidth / newHeight.toFloat() == oldWidth / oldHeight.toFloat()) RESOLUTION_CHANGE
    else DISPLAY_CHANGE
