/*
 * IntentService that handles one load per request on its worker thread. It reads the FILENAME
 * extra, fills a fresh AudioCacheMap from that app-private file, and registers the map unless
 * cancelled. The outcome is reported as a local broadcast.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new map, registers it with AudioCacheService under the file's name,
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.";
    /**
     * Passed to AudioCacheMap.load as its cancel check; cancelling it in onDestroy makes a running
     * load stop between 8 KB reads.
     */
    private final CancelSignal signal = new CancelSignal();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        signal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
        String outcome;
        AudioCacheMap map = new AudioCacheMap();
        try {
            map.load(this, file, signal);
            // load returns quietly when cancelled, so the signal is checked here; a cancelled map,
            // possibly empty, is never registered.
            if (signal.isCancelled()) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(file, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; a missing file reports
            // FILE_NOT_FOUND instead of ERROR.
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            outcome = "ERROR";
        }
        // The action ends in the outcome word, so a receiver registers for each outcome it wants;
        // the request's extras, FILENAME included, are copied so the receiver can tell which file
        // the result is for.
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
