/*
 * Holds the log tag shared by CodecController and its helpers.
 */
@file:JvmName("CodecControllerKt")

package com.miui.miwallpaper.utils

internal const val TAG = "CodecController"
