package com.galrivio.idresabkrquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's information in the background and hand the result to a
 * screen's listener on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, CacheResult> {

    /** Takes the result, or CacheResult.empty() when there is none. */
    public interface Listener {
        void onTrackInfoLoaded(CacheResult result);
    }

    /** Takes the results; told separately when a stream's statistics page is not one. */
    public interface OnMetadataListener {
        void onMetadata(CacheResult[] metadata);

        void onBadHtml(String uri, String html);
    }

    private final Listener listener;
    final OnMetadataListener metadataListener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
        this.metadataListener = null;
    }

    TrackInfoLoader(OnMetadataListener metadataListener) {
        this.listener = null;
        this.metadataListener = metadataListener;
    }

    @Override
    protected void onPostExecute(CacheResult result) {
        if (result == null) result = CacheResult.empty();
        if (listener != null) listener.onTrackInfoLoaded(result);
        if (metadataListener != null) metadataListener.onMetadata(new CacheResult[]{result});
    }

    /** The title tag of a file that the retriever has opened. */
    static CacheResult readTitle(MediaMetadataRetriever retriever) {
        CacheResult result = new CacheResult();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.streamTitle = title != null ? title : "";
        return result;
    }
}
