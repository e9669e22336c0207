/*
 * Reads tags from a remote audio address with MediaMetadataRetriever in the background step. Any
 * runtime failure becomes an empty CacheResult. The retriever is released in every case.
 */
package com.galrivio.idresabkrquran;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file.
 */
public class StreamMetadataTask extends TrackInfoLoader<String> {

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public StreamMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected CacheResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first address is read; it is opened with an empty map of request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return CacheResult.empty();
        } finally {
            try {
                // Errors from release are ignored so they cannot replace the result already
                // returned.
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }
}
