/*
 * Read-only cache view for lists: the progress and CacheItem state of each address, plus a
 * listener that AudioCacheMap.setStatus calls only on a real state change.
 */
package com.galrivio.idresabkrquran;

/**
 * What a list needs from the audio cache to show each track's download state and progress.
 */
public interface AudioCacheControl {

    /** Told when the state of a cached address changes. */
    interface StatusListener {
        void onStatusChanged(String audioUri, CacheItem.CacheState newStatus);
    }

    int getProgress(String audioUri);

    CacheItem.CacheState getStatus(String audioUri);
}
