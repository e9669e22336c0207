/*
 * IntentService that writes an already registered AudioCacheMap to the app-private file named by
 * the FILENAME extra. It handles one request at a time on its worker thread and reports the
 * outcome as a local broadcast carrying the request's extras.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under a file's name to that file, and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.";
    private final CancelSignal signal = new CancelSignal();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts this service with startForegroundService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O, a service started with startForegroundService must call startForeground
        // soon or the system stops it with an error, so this runs before the intent is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build());
        }
        // The superclass queues the intent for onHandleIntent; the service stops once the queue is
        // empty, which also ends the foreground notification.
        return super.onStartCommand(intent, flags, startId);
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
        // No map is read from disk here; without a registered map for this file, the outcome is
        // ERROR and the file is left alone.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String outcome;
        if (map == null) {
            outcome = "ERROR";
        } else {
            try {
                map.save(this, file, signal);
                // save returns quietly when cancelled before writing, so the signal is what tells
                // CANCELLED from SAVED.
                outcome = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                outcome = "ERROR";
            }
        }
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
