/*
 * Runs a function in a new coroutine scope and reports its result or exception through an optional
 * CoroutineCallback. The two shorter overloads default to Dispatchers.Default, with or without a
 * callback, for callers that cannot use default arguments.
 */
@file:JvmName("CoroutineHelperKt")

package com.miui.miwallpaper.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun <R> runCoroutineTask(
    func: () -> R,
    callback: CoroutineCallback<R>? = null,
    context: CoroutineContext = Dispatchers.Default
): Job {
    // Exceptions from func, or from onSuccess, reach onError through this handler; without a
    // callback they are swallowed.
    val coroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable -> callback?.onError(throwable) }
    // Each call makes a fresh scope, so the returned Job is the only handle for cancelling the
    // task.
    return CoroutineScope(context + coroutineExceptionHandler).launch {
        val result: R = func()
        callback?.onSuccess(result)
    }
}

fun <R> runCoroutineTask(func: () -> R): Job =
    runCoroutineTask(func, null, Dispatchers.Default)

fun <R> runCoroutineTask(func: () -> R, callback: CoroutineCallback<R>?): Job =
    runCoroutineTask(func, callback, Dispatchers.Default)
