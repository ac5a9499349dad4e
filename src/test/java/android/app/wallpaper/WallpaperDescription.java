package android.app.wallpaper;

/** Named by Robolectric's ShadowWallpaperManager and missing from android-all 15. */
public final class WallpaperDescription {}
