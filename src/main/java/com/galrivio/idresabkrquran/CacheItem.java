/*
 * Holds one cached address's record: a CacheState whose label comes from string resources, the
 * download flag, the file name and the saved position. empty() gives a shared default record.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;

/**
 * The cache record of one audio address: its state, whether its file is downloaded, the file's
 * name and the saved playback progress.
 */
public class CacheItem {

    /** The download and playback state of a cached address. */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Resolves the label through the given Context, so it follows the device's language.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * One instance is shared by every empty() caller, so its public fields must be left unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    /** Saved playback position in milliseconds, -1 when none. */
    public int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
