/*
 * Downloads.parse fills a new instance from a statistics page; failures hand out the shared empty
 * one, which has zero counts and a blank title.
 */
package com.galrivio.idresabkrquran;

/**
 * What a track info task found: a live stream's statistics line, or the title in a file's
 * metadata.
 */
public class CacheResult {
    private static final CacheResult EMPTY = new CacheResult();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is off. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private so the parser in this package can set it.
     */
    String streamTitle = "";

    /** No result. */
    public static CacheResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
