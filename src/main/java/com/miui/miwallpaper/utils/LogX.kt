/*
 * Each function passes its tag, message and optional Throwable on unchanged, so miuix.util.Log
 * alone decides level handling and format. The w and e overloads accept a null Throwable.
 */
@file:JvmName("LogXKt")

package com.miui.miwallpaper.utils

import miuix.util.Log

/**
 * Short logging calls for Java callers (LogXKt.i/d/w/e), written through miuix.util.Log.
 */
fun d(tag: String, msg: String) {
    Log.d(tag, msg)
}

fun i(tag: String, msg: String) {
    Log.i(tag, msg)
}

fun w(tag: String, msg: String) {
    Log.w(tag, msg)
}

fun w(tag: String, msg: String, tr: Throwable?) {
    Log.w(tag, msg, tr)
}

fun e(tag: String, msg: String) {
    Log.e(tag, msg)
}

fun e(tag: String, msg: String, tr: Throwable?) {
    Log.e(tag, msg, tr)
}
