/*
 * In-memory table of cache records, one CacheItem per audio address in insertion order, bounded by
 * a capacity. Setters create a record through edit(), which evicts the oldest record and deletes
 * its downloaded file once the table is full. Readers get CacheItem.empty() for unknown addresses.
 * load and save convert the table to and from a JSON array in an app-private file, checking a
 * CacheTask for cancellation between steps.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of audio addresses (state, downloaded flag, file, saved progress), kept in a
 * file of the app's files folder. The downloaded files live in one folder on external storage.
 */
public class AudioCacheMap {

    /** Told when a cached file has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String audioUri, String audioPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public DeleteListener deleteListener;
    public AudioCacheControl.StatusListener statusListener;
    private final int capacity;
    /**
     * A LinkedHashMap in insertion order, so the first key is the record added earliest; updating
     * a record does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The folder of the downloaded files. */
    public String getDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galrivio.idresabkrquran/files/audio_cache").getAbsolutePath();
    }

    /** The name of an address's file: a hash of the address, with its extension. */
    public String getFileKey(String audioUri) {
        // Query and fragment are cut off before looking for an extension, but the hash below is
        // taken over the whole address.
        String path = audioUri.replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') && path.length() - dot <= 5 ? path.substring(dot) : "";
        // A negative hash prints as eight hex digits; for example, -1 gives "ffffffff".
        return Integer.toHexString(audioUri.hashCode()) + extension;
    }

    public String createFilePath(String audioUri) {
        return new File(getDir(), getFileKey(audioUri)).getAbsolutePath();
    }

    /** The file of a cached address, or the path of a cached file's name. */
    public String getFilePath(String audioUriOrFileName) {
        // The argument is tried as an address first; if no record has that key, it is taken as a
        // file name, so both forms resolve to a path in getDir(). A missing or empty name gives
        // the empty string.
        CacheItem item = items.get(audioUriOrFileName);
        String name = item != null ? item.fileName : audioUriOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getDir(), name).getAbsolutePath();
    }

    public synchronized boolean isInCache(String audioUri) {
        return audioUri != null && items.containsKey(audioUri);
    }

    public synchronized CacheItem getItem(String audioUri) {
        CacheItem item = audioUri != null ? items.get(audioUri) : null;
        // Unknown or null addresses get CacheItem.empty(), so isDownloaded, getStatus and
        // getProgress always have a record to read.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String audioUri) {
        return getItem(audioUri).downloaded;
    }

    public CacheItem.CacheState getStatus(String audioUri) {
        return getItem(audioUri).state;
    }

    public int getProgress(String audioUri) {
        return getItem(audioUri).progress;
    }

    private synchronized CacheItem edit(String audioUri) {
        CacheItem item = items.get(audioUri);
        if (item == null) {
            if (items.size() >= capacity) {
                // The oldest record makes room; its downloaded file goes with it.
                String oldest = items.keySet().iterator().next();
                CacheItem old = items.remove(oldest);
                // Only a downloaded record owns a file; the deletion result, true or false, is
                // passed to the delete listener.
                if (old.downloaded) {
                    File file = new File(getDir(), old.fileName);
                    boolean deleted = file.delete();
                    if (deleteListener != null) deleteListener.onDeleted(oldest, file.getAbsolutePath(), deleted);
                }
            }
            item = new CacheItem();
            items.put(audioUri, item);
        }
        return item;
    }

    public void setDownloaded(String audioUri, boolean downloaded) {
        // Every setter ignores a null address; otherwise the record is created if missing, which
        // may evict the oldest one.
        if (audioUri != null) edit(audioUri).downloaded = downloaded;
    }

    public void setPath(String audioUri, String path) {
        // Only the last path segment is stored, e.g. "/x/y/ab12.mp3" keeps "ab12.mp3"; getFilePath
        // rebuilds the full path from getDir().
        if (audioUri != null) edit(audioUri).fileName = new File(path).getName();
    }

    public void setProgress(String audioUri, int progress) {
        if (audioUri != null) edit(audioUri).progress = progress;
    }

    public void setProgressAndStatus(String audioUri, int progress, CacheItem.CacheState status) {
        setProgress(audioUri, progress);
        setStatus(audioUri, status);
    }

    /** Sets the state and tells the status listener when it changed. */
    public void setStatus(String audioUri, CacheItem.CacheState status) {
        if (audioUri == null) return;
        CacheItem item = edit(audioUri);
        // Setting the same state again returns here, so the listener only hears real changes; for
        // a new address, the comparison is with the fresh record's initial state.
        if (item.state == status) return;
        item.state = status;
        if (statusListener != null) statusListener.onStatusChanged(audioUri, status);
    }

    /** Takes the records of another map that this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Records already here win; taken CacheItem objects are shared with the other map rather
        // than copied, and capacity is not checked, so the map can grow past it.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
    }

    /** Reads the records of a cache file; a missing file throws FileNotFoundException. */
    public void load(Context context, String file, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory in 8 KB chunks; a cancel seen between chunks
            // returns before any record is parsed, leaving the map unchanged.
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (task != null && task.isCancelled()) return;
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray records = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    // Each record goes through edit(), so an address already present is
                    // overwritten, and a new one may evict the oldest record and delete its file.
                    CacheItem item = edit(record.getString("uri"));
                    // The state must be a CacheState constant name; anything else throws
                    // IllegalArgumentException, which is rethrown below as IOException.
                    item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                    item.downloaded = record.getBoolean("downloaded");
                    // A missing fileName reads as an empty string, and a missing progress as -1.
                    item.fileName = record.optString("fileName");
                    item.progress = record.optInt("progress", -1);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and a bad state both surface as IOException; records parsed before
            // the bad one stay in the map.
            throw new IOException("Bad cache file " + file, e);
        }
    }

    /** Writes the records to a cache file unless the task is cancelled first. */
    public void save(Context context, String file, CacheTask task) throws IOException {
        JSONArray records = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // A null fileName leaves the key out of the record, since JSONObject.put
                    // removes a key whose value is null; load then reads it back as empty.
                    records.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                            .put("downloaded", item.downloaded).put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write cache file " + file, e);
        }
        // Checked before openFileOutput, which truncates the file, so a save cancelled at this
        // point leaves the previous file intact.
        if (task != null && task.isCancelled()) return;
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(records.toString().getBytes("UTF-8"));
        }
    }
}
