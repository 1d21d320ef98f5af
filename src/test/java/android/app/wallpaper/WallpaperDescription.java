package android.app.wallpaper;

/** Names a class of SDK 36 that Robolectric's WallpaperManager shadow refers to. */
public final class WallpaperDescription {
}
