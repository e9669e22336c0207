/*
 * Artist, album and year of a track; each starts empty, never null.
 */
package com.galrivio.idresabkrquran;

/**
 * The tags of a track.
 */
class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
