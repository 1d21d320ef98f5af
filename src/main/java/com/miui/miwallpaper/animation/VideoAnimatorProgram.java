/*
 * The constructor, startAnim and resetAnim all have empty bodies, so an instance keeps no player
 * and animates nothing.
 */
package com.miui.miwallpaper.animation;

import com.miui.miwallpaper.container.video.FastPlayerImpl;

public class VideoAnimatorProgram {

    public VideoAnimatorProgram(FastPlayerImpl fastPlayerImpl) {

    }

    public void startAnim(){

    }

    public void resetAnim() {

    }
}
