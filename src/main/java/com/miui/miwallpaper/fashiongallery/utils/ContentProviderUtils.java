/*
 * Wraps calls to a content provider found by URI, using an unstable ContentProviderClient that
 * try-with-resources closes after each use. isProviderExists only checks that a client can be
 * acquired. getResultFromProvider calls a named provider method and returns its Bundle, and
 * callProviderAsync runs that same call inside a coroutine task. Failures are logged and turned
 * into false or null rather than thrown.
 */
package com.miui.miwallpaper.fashiongallery.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.miui.miwallpaper.utils.CoroutineHelperKt;
import com.miui.miwallpaper.utils.LogXKt;

import miuix.util.Log;

public class ContentProviderUtils {
    private static final String TAG = "ContentProviderUtils";
    public static final String CONTENT_PREFIX = "content://";

    private ContentProviderUtils() {
    }

    /**
     * True only when a client could be acquired; an exception while acquiring or closing the
     * client is logged and gives false.
     */
    public static boolean isProviderExists(Context context, Uri uri) {
        try (ContentProviderClient providerClient = context.getContentResolver().
                acquireUnstableContentProviderClient(uri)) {
            return providerClient != null;
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "isProviderExists fail, uri = " + uri, e);
        }
        return false;
    }

    /**
     * Returns null when no provider matches the uri, when the provider's call returns null, or on
     * any exception such as a RemoteException from a dead provider, so callers cannot tell these
     * cases apart.
     */
    public static Bundle getResultFromProvider(Context context, Uri uri, String method,
                                               String arg, Bundle extras) {
        try (ContentProviderClient providerClient = context.getContentResolver().
                acquireUnstableContentProviderClient(uri)) {
            if (providerClient == null) {
                return null;
            }
            LogXKt.i(TAG, "getResultFromProvider: uri = " + uri + ", " + method);
            return providerClient.call(method, arg, extras);
        } catch (Exception e) {
            LogXKt.e(TAG, "getResultFromProvider fail, uri = " + uri, e);
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static void callProviderAsync(Context context, Uri uri, String method,
                                         String arg, Bundle extras) {
        // The Bundle from the provider is dropped, so this is only useful for calls made for their
        // side effect.
        CoroutineHelperKt.runCoroutineTask(() -> ContentProviderUtils.getResultFromProvider(context, uri, method, arg, extras));
    }
}
