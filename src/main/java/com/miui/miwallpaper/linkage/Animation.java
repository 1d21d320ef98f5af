package com.miui.miwallpaper.linkage;

/**
 * How the linkage video moves from one device state to another; SpringAnimation is the kind the
 * animator plays.
 */
public abstract class Animation {
}
