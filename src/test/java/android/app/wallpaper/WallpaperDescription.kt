/*
 * Test class path only: SDK 36's WallpaperDescription, which Robolectric 4.18.1's WallpaperManager
 * shadow names in its method signatures. The SDK 35 runtime used here lacks it, so without this
 * empty class WallpaperManager cannot load (Gradle builds hide this with the compile SDK's jar).
 */
package android.app.wallpaper

class WallpaperDescription
