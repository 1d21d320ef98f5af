/*
 * Contract for a wallpaper video player: surface, path and loop setup, the prepare, start, pause,
 * stop and release lifecycle, state queries, and a diagnostic dump. MediaPlayerImpl implements it
 * over MediaPlayer.
 */
package com.miui.miwallpaper.container.video;

import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface VideoPlayer {
    void setSurfaceHolder(SurfaceHolder holder);

    /**
     * Does nothing by default; MediaPlayerImpl overrides it to call the codec controller when the
     * wallpaper becomes visible.
     */
    default void onWallpaperVisibilityChanged(boolean visible) {}

    void setDataSource(String path);

    void prepareAsync();

    void start();

    void pause(@PauseMode int mode);

    boolean isPlaying();

    void stop();

    void reset();

    void release();

    void updateSurfaceSize(int width, int height);

    void seekTo(long position);

    void setLoop(boolean loop);

    boolean noPrepareResource();

    boolean hasPrepared();

    boolean isPlayCompletion();

    boolean isPlayerReleased();

    void setPreparedCallback(PlayerReadyCallback listener);

    void updateSurfaceHolder(SurfaceHolder holder);

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
