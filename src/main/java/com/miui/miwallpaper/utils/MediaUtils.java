/*
 * Static helpers that probe a video source with MediaMetadataRetriever and MediaExtractor: frame
 * count, first video track, and display size with rotation applied. The two retriever methods
 * catch any failure, log it, and return a fallback (the caller's default or an empty Rect);
 * selectTrack returns -1 when no track is video.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import miuix.util.Log;

public class MediaUtils {

    private static final String TAG = "MediaUtils";

    /**
     * Parses the video frame count metadata, so "300" returns 300. A missing key, a non-numeric
     * string (NumberFormatException) or an unopenable source leaves defaultResult as the result.
     */
    public static int getTotalFrameCount(Context context, Uri uri, int defaultResult) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, uri);
            String frameRateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            if (frameRateStr != null && !frameRateStr.isEmpty()) {
                int frameRate = Integer.parseInt(frameRateStr);
                Log.i(TAG, "Frame Rate: " + frameRate + " fps");
                defaultResult = frameRate;
            } else {
                Log.e(TAG, "getTotalFrameCount:frameRateStr null, use default result=" + defaultResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalFrameCount: use default result=" + defaultResult, e);
        }
        return defaultResult;
    }

    /**
     * Scans tracks in index order and returns the first whose MIME starts with "video/", so with
     * audio at 0 and video at 1 it returns 1. -1 is not a valid track index, so callers need to
     * test for it.
     */
    public static int selectTrack(MediaExtractor extractor) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty path, missing width or height, or any parse or retriever failure yields an empty
     * Rect.
     */
    public static Rect parseVideoSize(String path) {
        Rect rect = new Rect();
        if (TextUtils.isEmpty(path)) {
            return rect;
        }

        int videoWidth, videoHeight, videoRotation;
        try (MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever()) {
            mediaMetadataRetriever.setDataSource(path);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            videoRotation = !TextUtils.isEmpty(rotation) ? Integer.parseInt(rotation) : 0;
            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                videoWidth = Integer.parseInt(width);
                videoHeight = Integer.parseInt(height);
                // At 90 or 270 degrees the frame is shown sideways, so width and height swap:
                // 1920x1080 at rotation 90 gives Rect(0, 0, 1080, 1920).
                if (videoRotation == 90 || videoRotation == 270) {
                    rect.set(0, 0, videoHeight, videoWidth);
                } else {
                    rect.set(0, 0, videoWidth, videoHeight);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseVideoSize: use default result=" + rect, e);
        }
        return rect;
    }
}
