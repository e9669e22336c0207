/*
 * Background task that reads the tags of an asset track: the first descriptor's file, offset and
 * length go into a MediaMetadataRetriever, and the inherited readTags turns the retriever into the
 * result.
 */
package com.galrivio.idresabkrquran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetMetadataTask(OnMetadataListener listener) {
        super(listener);
    }

    @Override
    protected CacheResult doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor fd = descriptors[0];
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable or unsupported asset, or an empty argument array, ends as the empty
            // result instead of an exception on the worker thread.
            return CacheResult.empty();
        } finally {
            // Runs on every path so the retriever and the asset descriptor are freed; an error
            // while freeing is swallowed and does not replace the result.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }
}
