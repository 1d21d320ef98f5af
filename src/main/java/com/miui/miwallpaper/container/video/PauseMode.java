/*
 * Source-retained int constants for pause modes; MediaPlayerImpl treats only TO_START_DIRECT
 * differently.
 */
package com.miui.miwallpaper.container.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PauseMode {
    int DIRECT = 0;
    int SLOW = 1;
    int TO_START_DIRECT = 2;
    int TO_START_WITH_EFFECT = 3;
}
