/*
 * MediaPlayerImpl invokes this after preparation, and again on surface-size updates while
 * prepared.
 */
package com.miui.miwallpaper.container.video;

public interface PlayerReadyCallback {
    void onPrepared();
}
