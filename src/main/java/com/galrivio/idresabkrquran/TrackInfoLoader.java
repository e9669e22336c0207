/*
 * Runs a metadata fetch as an AsyncTask and delivers the CacheResult on the main thread to
 * whichever of the two listeners the constructor received; the other is always null. Subclasses do
 * the fetching. Reading a local file's tags goes through readTags, which also fills the TrackInfo
 * that onPostExecute later passes to the callback.
 */
package com.galrivio.idresabkrquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's information in the background and hand the result to a
 * screen's listener on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, CacheResult> {

    /** Takes the results; told separately when a stream's statistics page is not one. */
    public interface OnMetadataListener {
        void onMetadata(CacheResult[] metadata);

        void onBadHtml(String uri, String html);
    }

    final OnMetadataListener metadataListener;
    private final TrackInfoCallback callback;
    /** A file's tags, read by readTags; null while the file could not be read. */
    private TrackInfo info;

    TrackInfoLoader(OnMetadataListener metadataListener) {
        this.metadataListener = metadataListener;
        this.callback = null;
    }

    TrackInfoLoader(TrackInfoCallback callback) {
        this.metadataListener = null;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(CacheResult result) {
        // A null result becomes CacheResult.empty(), so metadata listeners never receive a null
        // element.
        if (result == null) result = CacheResult.empty();
        if (metadataListener != null) metadataListener.onMetadata(new CacheResult[]{result});
        // info is still null here unless readTags ran in the background step.
        if (callback != null) callback.onTrackInfo(info);
    }

    /** Keeps the artist, album and year of a file that the retriever has opened; returns its title. */
    CacheResult readTags(MediaMetadataRetriever retriever) {
        info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        CacheResult result = new CacheResult();
        result.streamTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // The retriever returns null for an absent tag; it becomes an empty string, so TrackInfo
        // fields stay non-null.
        return value != null ? value : "";
    }
}
