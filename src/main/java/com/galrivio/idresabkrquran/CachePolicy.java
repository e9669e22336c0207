/*
 * Allows the cache only while external storage is mounted. Downloads also need the folder above
 * the cache directory to exist, or be creatable, and to be writable.
 */
package com.galrivio.idresabkrquran;

import android.os.Environment;

import java.io.File;

/**
 * Whether the audio cache may be used now: downloads go to external storage, so they need it
 * mounted and writable.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read and kept. */
    public static boolean isCachingAllowed() {
        return isExternalStorageMounted();
    }

    /** New files can be downloaded into the cache: the app's own folder there can be written. */
    public static boolean isDownloadAllowed() {
        File dir = new File(AudioCacheMap.EMPTY.getDir()).getParentFile();
        // Storage is checked first, so mkdirs() is tried only when storage is mounted; the check
        // creates the folder as a side effect.
        return isCachingAllowed() && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }
}
