package com.galrivio.idresabkrquran;

import android.os.Environment;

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

    /** New files can be downloaded into the cache. */
    public static boolean isDownloadAllowed() {
        return isCachingAllowed() && Environment.getExternalStorageDirectory().canWrite();
    }
}
