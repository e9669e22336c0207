/*
 * Keeps the audio cache map for the current cache file in memory and runs downloads, loads, saves,
 * merges and deletes through helper services. It talks to those services by local broadcasts.
 * Callers bind to it or send start intents whose action picks the work, and most public methods
 * forward to the current AudioCacheMap. Requests go out as service intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and four inner receivers registered in
 * onCreate take their replies, update item states and re-broadcast AudioCache events. Shared
 * fields tie the flow together: pendingDownloads and activeDownloads govern the foreground
 * notification, savingFile and loadingFile hold back repeat requests, and lastChangeTime against
 * lastSaveTime decides whether a save is due.
 */
package com.galrivio.idresabkrquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Set in onCreate; every broadcast helper and the status callback send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to. It is empty until setCurrentFile chooses
     * one, and the receivers compare each reply's file name against it to tell current-file
     * replies from others.
     */
    private String cacheFile = "";
    /**
     * When non-empty, the saver receiver loads this file once the save in flight ends, whatever
     * the outcome. loadFile clears it when it starts that same file.
     */
    private String pendingFile = "";
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path. Every map adopted by switchCache or the merge path gets this
     * listener.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String audioUri, String audioPath, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(audioUri, audioPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(audioUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, audioPath));
            }
        }
    };
    /**
     * Built with the same capacity getDefaultCacheSize returns; onCreate keeps this map because it
     * is neither null nor EMPTY, and only then attaches statusCallback.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, cacheListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Extra listener that statusCallback notifies after sending its broadcast, when it is not
     * null.
     */
    private StatusListener statusListener;
    /**
     * Number of downloads started under the foreground notification. Each reply path lowers it,
     * and once it reaches zero or below it is clamped to 0, the map is saved if it changed, and
     * the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Stamped only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change, on a completed load and on a merge; isChanged compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * URIs of downloads this service is tracking. The set is created on first use and reset to
     * null once emptied, so isQueued treats null as nothing queued.
     */
    private Set<String> pendingDownloads;
    /**
     * File whose save is in flight; startSaver refuses a second save of the same name until a
     * saver reply clears it.
     */
    private String savingFile;
    /**
     * File whose load is in flight; loadFile refuses a second load of the same name, and loader
     * replies are matched against it.
     */
    private String loadingFile;
    /**
     * Attached to every map the service uses. It first stamps lastChangeTime so the next
     * saveIfChanged writes the map, then broadcasts STATUS_CHANGE with the state's enum name and
     * the file, then notifies the optional listener.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState newStatus) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrivio.idresabkrquran.extra.STATUS", newStatus.name());
            intent.putExtra("com.galrivio.idresabkrquran.extra.FILE", file);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, newStatus);
            }
        }
    };

    /**
     * Capacity for every map the service creates itself.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Process-wide registry from cache file name to map. It is static, so entries outlive one
     * service instance; it is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Raises the download count on each call. startForeground with one fixed id replaces the
     * earlier notification, so any number of downloads share a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save happens at once if the map changed. Otherwise a SAVE_CACHE
     * intent with ONLY_IF_CHANGED is started; it carries no file name, so onStartCommand falls
     * back to the service's current file.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galrivio.idresabkrquran.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(file, map);
                else
                    cacheMaps.remove(file);
            }
        }
    }

    /**
     * Records a "notfound_" flag for the file in the service's private preferences, and mergeFile
     * later skips any file carrying it. apply writes the flag asynchronously, so the call returns
     * before the write finishes.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefsEditor = pref.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + file, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The map is
     * registered under the name the intent carries before the saver is started as a foreground
     * service, and savingFile stays set until a SAVED, CANCELLED or ERROR reply clears it.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(file, map);
            intent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
            this.savingFile = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for the file current, or creates a fresh map when none is
     * registered and asks the loader to fill it. For example, switching to a file with no
     * registered map registers an empty map, starts its load, and the later LOADED reply calls
     * back here with mergeCurrent true.
     */
    private void switchCache(String file, boolean mergeCurrent) {
        AudioCacheMap newCache = getCacheMap(file);
        // The fresh map is registered before the load starts, so getCacheMap finds a map for this
        // file while the loader works.
        if (newCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
            this.cache.statusListener = this.statusCallback;
            registerCacheMap(file, this.cache);
            loadFile(file);
        } else {
            // The adopted map takes this service's listeners, so its deletions and status changes
            // reach the broadcasts here.
            newCache.deleteListener = this.cacheListener;
            newCache.statusListener = this.statusCallback;
            // The merge runs only when asked for and when the two maps differ; the current map is
            // merged into the adopted one before the switch replaces it.
            if (mergeCurrent && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // Updated last, so replies tagged with the new file name count as current from here on.
        this.cacheFile = file;
    }

    /**
     * Reads the flag markNotFound writes; null, empty or unflagged names give false.
     */
    private static boolean isMarkedNotFound(Context context, String file) {
        boolean result = false;
        if (file != null && file.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + file, false);
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return file != null && file.length() > 0 && cacheMaps != null ? cacheMaps.get(file) : null;
    }

    /**
     * Saves the current map under the current file only when something changed after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(cacheFile, cache);
        }
    }

    /**
     * Sent instead of a download when the file for this URI already exists on disk.
     */
    private void broadcastAlreadyInCache(String audioUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
        intent.putExtra("com.galrivio.idresabkrquran.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its own file before saving it, so after setCurrentFile
     * switches away the old file's map can still be found by name.
     */
    private void saveCurrent() {
        registerCacheMap(cacheFile, cache);
        saveFile(cacheFile);
    }

    // True when the cache changed after it was last saved.
    private boolean isChanged() {
        // Both times start at 0, so a new instance reports no change until a status change, load
        // or merge stamps lastChangeTime.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and then reused: startDownload and the progress handler change the text and
     * progress on this same builder. The channel id matches the channel onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder buildProgressNotification() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("").setOnlyAlertOnce(true)
                            .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whichever file the map was loaded from.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * The set ignores duplicates, so the DOWNLOADING reply can track a URI that startDownload
     * already tracked. The download count is not changed here.
     */
    private void trackDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    @Override
    public final int getProgress(String audioUri) {
        // -1 means no map is held, as after onDestroy.
        return this.cache != null ? this.cache.getProgress(audioUri) : -1;
    }

    /**
     * This and the next two setters forward to the current map and do nothing once the map is
     * null.
     */
    public final void setProgress(String audioUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(audioUri, progress);
        }
    }

    public final void setProgressAndStatus(String audioUri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(audioUri, progress, status);
        }
    }

    public final void setStatus(String audioUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(audioUri, status);
        }
    }

    /**
     * Tells listeners that the URI's file is now at the given path.
     */
    final void broadcastDownloaded(String audioUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
        intent.putExtra("com.galrivio.idresabkrquran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain request that never overwrites and carries no autoplay intent.
     */
    public final boolean download(String audioUri, boolean autoplay) {
        return startDownload(audioUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already queued, already on disk, or handed to FileDownloader.
     * Returns false when there is no cache, the URI is null or empty, or CachePolicy forbids
     * downloading. The foreground notification is shown and the counter raised only for a
     * download handed to FileDownloader, whose reply lowers it.
     */
    public final boolean startDownload(String audioUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as success with no new request, and no second
        // notification count is taken for it; isQueued is false for null.
        if (isQueued(audioUri)) {
            return true;
        }
        if (this.cache != null && audioUri != null && audioUri.length() > 0) {
            // Unless overwriting, an item flagged as downloaded whose file still exists is reused:
            // it becomes READY, ALREADY_IN_CACHE is sent and no download starts. If the flag is
            // set but the file is gone, a new download follows.
            if (!overwrite) {
                if (this.cache.isDownloaded(audioUri)) {
                    String filePath = this.cache.getFilePath(audioUri);
                    if ((new File(filePath)).exists()) {
                        this.cache.setStatus(audioUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(audioUri, filePath);
                        return true;
                    }
                }
            }
            // When CachePolicy forbids downloading, nothing is changed and false is returned.
            if (CachePolicy.isDownloadAllowed()) {
                NotificationCompat.Builder builder = buildProgressNotification()
                        .setContentText("");
                Notification notification = builder.build();
                // The count is raised before the downloader starts, and the matching DOWNLOADED,
                // CANCELLED or ERROR reply lowers it again.
                showForegroundNotification(notification);
                this.cache.setStatus(audioUri, CacheItem.CacheState.QUEUED);
                (new File(this.cache.getDir())).mkdirs();
                // The directory is created first, then a path is made for the URI and stored on
                // its item; the TO_PATH extra reads that path back from the map.
                String filePath = this.cache.createFilePath(audioUri);
                this.cache.setPath(audioUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
                intent.putExtra("com.galrivio.idresabkrquran.extra.TO_PATH", this.cache.getFilePath(audioUri));
                intent.putExtra("com.galrivio.idresabkrquran.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file so the reply can be matched, or
                // handed to the updater if the current file has changed by then.
                intent.putExtra("com.galrivio.idresabkrquran.extra.AUDIO_CACHE_FILENAME", this.cacheFile);
                intent.putExtra("com.galrivio.idresabkrquran.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides the reuse check above; the downloader itself
                // always receives false.
                intent.putExtra("com.galrivio.idresabkrquran.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypeHints = new ArrayList<>();
                invalidMimeTypeHints.add("text/html");
                intent.putStringArrayListExtra("com.galrivio.idresabkrquran.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypeHints);
                startService(intent);
                // Tracked only after the downloader has been started.
                trackDownload(audioUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String audioUri) {
        return this.cache != null ? this.cache.getStatus(audioUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Empty when no map is held.
     */
    public final String getAudioCacheDir() {
        return this.cache != null ? this.cache.getDir() : "";
    }

    final void broadcastDeleted(String audioUri, String audioPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
        intent.putExtra("com.galrivio.idresabkrquran.extra.TO_PATH", audioPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes only the downloaded flag on the item, not its status.
     */
    public final void setDownloadedFlag(String audioUri, boolean on) {
        if (this.cache != null) {
            this.cache.setDownloaded(audioUri, on);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a file already being loaded; the loader receiver clears
     * loadingFile on each outcome except a merge-mode reply. Starting this file also clears it as
     * the pending file, so the saver receiver will not load it a second time.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
            this.loadingFile = file;
            startService(intent);
            if (file.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * The FILE extra carries whatever the caller passes: the cache listener and the delete
     * callback pass the audio URI there.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file in merge mode. The file is skipped if it was
     * flagged as not found or if it is the current file, and the name must not be null. The merge
     * itself happens when the LOADED reply arrives.
     */
    public final void mergeFile(String file) {
        if (file.length() > 0) {
            if (!isMarkedNotFound(this, file)) {
                if (!file.equals(cacheFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
                    intent.putExtra("com.galrivio.idresabkrquran.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Three cases for a non-empty name. If it equals the current file, nothing happens. If no file
     * was current yet, the service switches with merging, so items collected before a file was
     * chosen go into that file's map. Otherwise the current map is saved under its old name, then
     * the service switches without merging; with no map held it just switches.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (this.cache != null) {
                if (file.equals(this.cacheFile)) {
                    return;
                }
                if (this.cacheFile == null || this.cacheFile.length() <= 0) {
                    switchCache(file, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(file, false);
        }
    }

    /**
     * Only URIs tracked by this service count; a null set or a null URI gives false.
     */
    final boolean isQueued(String audioUri) {
        return this.pendingDownloads != null && audioUri != null && this.pendingDownloads.contains(audioUri);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The status and the download count
     * change later, when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String audioUri) {
        if (this.cache != null && audioUri != null && audioUri.length() > 0) {
            CacheItem.CacheState curStatus = this.cache.getStatus(audioUri);
            if (curStatus == CacheItem.CacheState.QUEUED || curStatus == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.galrivio.idresabkrquran.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
                intent.putExtra("com.galrivio.idresabkrquran.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galrivio.idresabkrquran.extra.AUDIO_CACHE_FILENAME", this.cacheFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the policy allows it and the item is flagged as downloaded, before
     * any file is removed; the real result arrives later in the callback. If the file is already
     * gone, the item is reset to not downloaded and READY with no broadcast. An empty stored path
     * returns true but changes nothing.
     */
    public final boolean deleteDownloaded(final String audioUri) {
        boolean result = false;
        if (this.cache != null && audioUri != null && audioUri.length() > 0) {
            if (CachePolicy.isDownloadAllowed()) {
                if (this.cache.isDownloaded(audioUri)) {
                    result = true;
                    final String filePath = this.cache.getFilePath(audioUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        // After a successful delete the item stays known as READY
                                        // without the downloaded flag, then DELETED is broadcast
                                        // with the removed path.
                                        AudioCacheService.this.cache.setDownloaded(audioUri, false);
                                        AudioCacheService.this.cache.setStatus(audioUri, CacheItem.CacheState.READY);
                                        AudioCacheService.this.broadcastDeleted(audioUri, filePath);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(audioUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(callback);
                            // FileDeleteTask works asynchronously and reports back through the
                            // callback.
                            task.execute(filePath);
                        } else {
                            this.cache.setDownloaded(audioUri, false);
                            this.cache.setStatus(audioUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String audioUri) {
        // With no map held, an empty item is returned instead of null.
        return this.cache != null ? this.cache.getItem(audioUri) : CacheItem.empty();
    }

    /**
     * This and the following lookups give false or an empty string when no map is held.
     */
    public final boolean isInCache(String audioUri) {
        return this.cache != null ? this.cache.isInCache(audioUri) : false;
    }

    public final boolean isDownloaded(String audioUri) {
        return this.cache != null ? this.cache.isDownloaded(audioUri) : false;
    }

    public final String getFilePath(String audioUri) {
        return this.cache != null ? this.cache.getFilePath(audioUri) : "";
    }

    public final String getFileKey(String audioUri) {
        return this.cache != null ? this.cache.getFileKey(audioUri) : "";
    }

    /**
     * Announces a completed load or merge for the file.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the downloader's replies. Each reply carries the cache file name from its request; a
     * reply counts when that name is the current file or when the current map still holds the URI.
     * Tracked downloads lower the count on DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.AUDIO_CACHE_FILENAME");
            // False when the reply's file is absent or differs from the current file.
            boolean isCurrentFile = file != null && file.equals(AudioCacheService.this.cacheFile);
            // The downloader has begun: the item becomes DOWNLOADING, the URI is tracked again,
            // which the set ignores if already present, and a DOWNLOADING broadcast is relayed
            // with the target path.
            if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isInCache(audioUri))) {
                    final String audioPath = intent.getStringExtra("com.galrivio.idresabkrquran.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(audioUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.trackDownload(audioUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioUri);
                    downloadingIntent.putExtra("com.galrivio.idresabkrquran.extra.TO_PATH", audioPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This starts its own if, not an else branch, but the action strings differ, so at
            // most one branch of the two chains runs.
            if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.isInCache(audioUri)) {
                        final String audioPath = intent.getStringExtra("com.galrivio.idresabkrquran.extra.TO_PATH");
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // already see the item as downloaded.
                        AudioCacheService.this.cache.setDownloaded(audioUri, true);
                        AudioCacheService.this.cache.setStatus(audioUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent fires only when the request asked for autoplay and
                        // supplied one; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        completeDownload(audioUri, audioPath, isCurrentFile);
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.galrivio.idresabkrquran.extra.TO_PATH");
                        // The updater is started only when the file name, the URI and the path are
                        // all non-empty.
                        if (file != null && !file.isEmpty() && audioUri != null && !audioUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent startIntent = new Intent("com.galrivio.idresabkrquran.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the reply's extras, including AUTOPLAY and its intent, are
                                // copied, so the updater's SAVED reply can trigger autoplay here.
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("com.galrivio.idresabkrquran.extra.AUDIO_CACHE_FILENAME", file);
                            startIntent.putExtra("com.galrivio.idresabkrquran.extra.KEY", audioUri);
                            startIntent.putExtra("com.galrivio.idresabkrquran.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isInCache(audioUri))) {
                    // Sizes arrive as longs, 0 when absent, and are cast to int for the
                    // notification's progress bar.
                    long progress = intent.getLongExtra("com.galrivio.idresabkrquran.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.galrivio.idresabkrquran.extra.TOTAL_BYTES", 0L);
                    String name = "";
                    String path = intent.getStringExtra("com.galrivio.idresabkrquran.extra.TO_PATH");
                    // Shows only the file name: for "dir/sub/track.mp3" the last '/' gives
                    // "track.mp3". The search falls back to a backslash, and a path with neither
                    // separator is shown whole.
                    if (path != null) {
                        name = path;
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            name = path.substring(pos + 1);
                        }
                    }
                    NotificationCompat.Builder builder = AudioCacheService.this.buildProgressNotification()
                            .setContentText(name);
                    builder.setProgress((int) size, (int) progress, false);
                    Notification notification = builder.build();
                    // Same id as startForeground, so this updates the foreground notification
                    // rather than adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isInCache(audioUri))) {
                    // The status is set for any accepted reply, but the count is lowered only for
                    // a current-file reply or a tracked URI.
                    AudioCacheService.this.cache.setStatus(audioUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isQueued(audioUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(audioUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        // The last tracked download has ended, so the map is saved if it changed
                        // and the notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.ERROR".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.isInCache(audioUri))) {
                    // A message from the downloader is relayed without a FILE extra; without one,
                    // the generic error is sent instead.
                    AudioCacheService.this.cache.setStatus(audioUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same bookkeeping as the cancel branch: untrack, lower the count, and at zero
                    // save and leave the foreground state.
                    if (isCurrentFile || AudioCacheService.this.isQueued(audioUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(audioUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Announces the finished download and, for a current-file reply or a tracked URI, untracks
         * it and lowers the count. At zero the map is saved if it changed and the foreground state
         * ends.
         */
        private void completeDownload(String audioUri, String audioPath, boolean isCurrentFile) {
            boolean tracked = false;
            if (isCurrentFile || AudioCacheService.this.isQueued(audioUri)) {
                tracked = true;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(audioUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
            }
            AudioCacheService.this.broadcastDownloaded(audioUri, audioPath);
            if (tracked) {
                --AudioCacheService.this.activeDownloads;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Takes the loader's replies for both plain loads and merge-mode loads. Plain loads count only
     * for the current file and the file in loadingFile; merge-mode loads fold another file into
     * the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.MERGE_AND_DELETE", false);
                    // Merge mode works only on a file other than the current one whose map is
                    // registered; otherwise the reply is ignored and nothing is broadcast.
                    if (mergeOnly) {
                        boolean merged = false;
                        if (file != null) {
                            if (file.length() > 0) {
                                if (!file.equals(cacheFile)) {
                                    AudioCacheMap newCache = getCacheMap(file);
                                    if (newCache != null) {
                                        merged = true;
                                        if (newCache != null) {
                                            newCache.deleteListener = cacheListener;
                                            newCache.statusListener = statusCallback;
                                            // The current map is merged into the map loaded from
                                            // the other file, and that map then becomes the
                                            // current map, registered under the current file's
                                            // name. The other file's entries thus join the current
                                            // cache.
                                            if (newCache != cache && cache != null) {
                                                newCache.mergeFrom(cache);
                                            }
                                            cache = newCache;
                                            registerCacheMap(cacheFile, cache);
                                        }
                                        // The merged file is no longer needed.
                                        File fi = getFileStreamPath(file);
                                        final String fp = fi.getAbsolutePath();
                                        if (fi.exists()) {
                                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onResult(boolean result) {
                                                }
                                            };
                                            FileDeleteTask task = new FileDeleteTask(callback);
                                            task.execute(fp);
                                        }
                                        // The not-found flag stops later merge requests for this
                                        // file, and its registry entry is dropped because its
                                        // entries now live under the current file.
                                        markNotFound(AudioCacheService.this, file);
                                        if (file != null && file.length() > 0) {
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(file);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (!merged) {
                            return;
                        }
                        // The stamp makes the merged map count as changed, so the next
                        // saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        return;
                    }
                    // A plain load counts only for the current file, so a late reply for a file
                    // the service has left is ignored. switchCache with merging adopts the loaded
                    // map and folds in any entries gathered while the load ran.
                    if (file.equals(cacheFile)) {
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Clearing loadingFile lets the same file be loaded again later.
                        loadingFile = "";
                    }
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                // Reported only for the file being loaded.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so mergeFile will not ask for it again;
                // in a plain load it becomes an error, but only for the file being loaded.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                    return;
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!mergeOnly && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Takes the saver's replies for the file in savingFile. Every outcome clears savingFile and
     * starts loading the pending file, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSaveTime is stamped only on success, so after a cancel or an error
                    // isChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Takes the replies of the updater, which records downloads that finished for a cache file
     * other than the current one. The URI arrives in the KEY extra and the path in the PATH extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.KEY");
                if (audioUri != null && audioUri.length() > 0) {
                    final String audioPath = intent.getStringExtra("com.galrivio.idresabkrquran.extra.PATH");
                    // AUTOPLAY and its intent come from the extras copied when the updater was
                    // started.
                    boolean autoplay = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // For a tracked URI the count is lowered as well; an untracked one is only
                    // announced.
                    if (isQueued(audioUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(audioUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(audioUri, audioPath);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(audioUri, audioPath);
                    }
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies just finish the bookkeeping for a tracked URI; nothing
                // is broadcast.
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.KEY");
                if (audioUri != null && audioUri.length() > 0) {
                    if (isQueued(audioUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(audioUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.KEY");
                if (audioUri != null && audioUri.length() > 0) {
                    if (isQueued(audioUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(audioUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders receive the service through ServiceBinder, so bound callers reach the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because the map's status callback and the receivers all
        // send through it.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            // The channel is created before any download can post a notification on it: low
            // importance, hidden on the lock screen, with no badge, lights or vibration.
            channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY map with a fresh one, then attaches the status
        // callback.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
        }
        this.cache.statusListener = this.statusCallback;
        // Each receiver is created and registered only once, guarded by its null check, and
        // listens only to local broadcasts in the default category.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.idresabkrquran.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // No save or load can be in flight for a newly registered receiver, so its name
                // field starts empty.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so the saver's reply to that save
        // no longer reaches this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The map may stay in the static registry, so its listeners are cleared to stop it from
        // calling back into this destroyed service.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With the map null, the forwarding methods return their defaults.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.START")) {
            // no work needed
        } else if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
            // Without a file name the current file is used; the save runs unless ONLY_IF_CHANGED
            // is set and nothing changed.
            if ((file == null || file.length() == 0) && this.cacheFile != null && this.cacheFile.length() > 0) {
                file = this.cacheFile;
            }
            if (!intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(file);
            }
        } else if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
            // Without a file name the current file is loaded, and loadFile ignores a file already
            // being loaded.
            if ((file == null || file.length() == 0) && this.cacheFile != null && this.cacheFile.length() > 0) {
                file = this.cacheFile;
            }
            loadFile(file);
        } else if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.SET_ITEM")) {
            // no work needed
        } else if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD")) {
            String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false);
            // DOWNLOAD passes its extras straight to startDownload, including the overwrite flag
            // and the optional autoplay intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT");
            startDownload(audioUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galrivio.idresabkrquran.AudioCache.action.DELETE")) {
            String audioUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
            // The boolean result of deleteDownloaded is not used here; outcomes reach listeners
            // through broadcasts.
            deleteDownloaded(audioUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sent when a load or save of the file was cancelled.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

}
