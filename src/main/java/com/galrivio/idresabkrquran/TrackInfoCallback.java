/*
 * One-method callback through which a loader hands over a track's tags.
 */
package com.galrivio.idresabkrquran;

/**
 * Receives the tags of a track.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
