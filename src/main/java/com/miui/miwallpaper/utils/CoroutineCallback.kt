/*
 * Receives either the result or the thrown error of a runCoroutineTask job.
 */
package com.miui.miwallpaper.utils

interface CoroutineCallback<R> {

    fun onSuccess(result: R)

    fun onError(error: Throwable)

}
