package android.app.wallpaper;

/**
 * Empty stand-in for an API-36 class that Robolectric's WallpaperManager shadow names; SDK 35 lacks it.
 */
public final class WallpaperDescription {
}
