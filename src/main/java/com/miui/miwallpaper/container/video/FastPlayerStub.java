package com.miui.miwallpaper.container.video;

/**
 * Video player that can run forward to a chosen time and stop there.
 */
public interface FastPlayerStub extends VideoPlayer {

    /**
     * 播放到指定时间
     * @param timeMs 时间点（ms）
     */
    void playTo(long timeMs);

    /**
     *播放到结尾
     */
    void playToEnd();
}
