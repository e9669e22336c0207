/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, its assets
 * folder and the sound type from extras keyed by PREFIX. On Android Q and later, it inserts a
 * media store row first and writes the track through the row's output stream. Before Q, it copies
 * the track into the public folder for the type and then registers that file path. openTrack picks
 * the source: an asset for a local track, the downloaded cache file if one exists, or else the
 * remote address. The result goes back through LocalBroadcastManager, so only receivers in this
 * process hear it.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of its folder, a downloaded file, or the remote file) to shared
 * storage, registers the copy with the media store and makes it the default ringtone,
 * notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra and action name this service reads or broadcasts.
     */
    private static final String PREFIX = "com.galrivio.idresabkrquran.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is always audio/mpeg, whatever the track's file type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true for the three known types; any other type
            // value sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store refuses a _data path: it places the file and the
                // track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(item));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type) + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Cannot add " + item.uri + " to the media store");
                // copy closes this stream when it is done, which completes the media store file.
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                // Copies the track first because the _data column must point at an existing file.
                File copy = copyTrack(item, folder, type);
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                // When the media store returns no row, the plain file uri is used as the ringtone
                // instead.
                if (uri == null) uri = Uri.fromFile(copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Before Q, this writes straight into the shared public folder for the sound type.
        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File copy = new File(dir, fileName(item));
        copy(item, folder, new FileOutputStream(copy));
        return copy;
    }

    private static String directory(int type) {
        // Alarm and notification types get their own folders; every other value goes to the
        // ringtones folder.
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
    }

    private static String fileName(AudioItem item) {
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
        return name.length() > 0 ? name : "sound.mp3";
    }

    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Closes both the source and the target, even when the copy fails.
        try (InputStream in = openTrack(item, folder); OutputStream out = target) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocal())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The downloaded copy is used only when the cache map knows it and the file is still on
        // disk.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists())
            return new FileInputStream(cache.getFilePath(item.uri));
        // Otherwise the track is downloaded again from its address.
        return new URL(item.uri).openStream();
    }
}
