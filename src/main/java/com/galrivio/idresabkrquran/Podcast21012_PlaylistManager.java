/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each step's PlaylistStatus is saved to a private SharedPreferences file, which other
 * components read through the static getStatus helpers. Results go out as local broadcasts with
 * filename, playlist id or status extras. The static currentPlaylist is set by a successful load
 * or expansion broadcast and is the input for EXPAND and SAVE, so a load or setCurrentPlaylist
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread: it raises the
 * volatile cancelled flag and cancels the live PlaylistFile or PlaylistBuilder, which the worker
 * checks after its long steps.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21012_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.";

    // Shared preferences file that holds the status
    private static final String PREFS_NAME = "com.galrivio.idresabkrquran.Podcast21012.PlaylistManager";

    // Status
    private static final String PREF_STATUS = "STATUS";

    // Action commands
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Messages
    static final String
            ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Message extras
    static final String
            EXTRA_STATUS = "com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.galrivio.idresabkrquran.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILENAME = "com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME";

    // Other extras
    private static final String
            EXTRA_FILES_RES_ID = "com.galrivio.idresabkrquran.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.galrivio.idresabkrquran.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.idresabkrquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.idresabkrquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.idresabkrquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the age limit used when a LOAD intent has no
     * max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the value is shared by every instance of this service. It outlives a single
     * destroyed instance as long as the class stays loaded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because the worker thread writes them in onHandleIntent while
     * the main thread reads or changes them in onStartCommand and onDestroy. status holds the last
     * value passed to setStatus so that broadcasts can report it without reading preferences
     * again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast21012_PlaylistManager() {
        super("Podcast21012_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. putStatus always stores an enum
     * name(), so valueOf gets back a constant it recognises.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both isLoading and isSaving, so callers treat an expansion as
     * blocking either kind of work.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21012_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads. Intents built without this extra fall back to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A null or empty filename ends with ERROR_LOADING. broadcastError leaves out a
                // null filename, so that broadcast carries only the status.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This check runs after loading, so a cancel that arrived during open or read
                // still reports CANCELLED_LOADING and discards any playlist that came back.
                // playlistExpander can be left over from an earlier EXPAND in this instance.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers the STALE, NOT_FOUND, ERROR_LOADING and cancelled-file
                // cases. The NOT_LOADED broadcast carries the status so receivers can tell these
                // apart.
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist as it was before expansion.
                final Playlist originalPlaylist = getCurrentPlaylist();
                // Expansion needs a playlist that is already loaded or set. Without one, the
                // broadcast has no filename and no id.
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String currentPlaylistId = originalPlaylist.id;

                // All four resource ids are required. A missing extra defaults to 0, and
                // getStringArray rejects 0 with Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the follow-up save. A null filename passes this test,
                // but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.root = originalPlaylist.root;
                            expander.rootFileType = originalPlaylist.rootFileType;
                            expander.rootType = originalPlaylist.rootType;
                            expander.rootDescriptionRes = originalPlaylist.rootDescriptionRes;
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that lands while build() is running is seen through the flag or the
                // builder.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // The order matters: EXPANDED is recorded and broadcast first, which also sets
                // currentPlaylist. An optional save then moves the status on to SAVED or
                // ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.setExpandedPlaylist(expandedPlaylist);

                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns null when the file is cancelled, failed, stale or missing, or when an IOException
     * occurs. Every case except a cancel sets its own status. Age example: now = 1,000,000 and
     * timestamp = 900,000 give an age of 100,000. With maxAge 86,400,000 the file is FRESH; with
     * maxAge 50,000 it is STALE. A timestamp later than now gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a cancel on the main thread can mark this file CANCELLED
        // while open is still running.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is read before open so that a slow open does not lengthen the computed
                // age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled file returns without changing the status. LOADING stays in place
                // until onHandleIntent's cancel check records CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return playlist;

                long fileAge = (nowMillis - playlistFile.timestamp);
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here. currentPlaylist changes only later, in
                // broadcastPlaylistLoaded.
                AudioService.setLoadedPlaylist(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after SAVED and its broadcast. Every other path, including a null
     * playlist or a null or empty filename, reaches ERROR_SAVING and an error broadcast. SAVING is
     * set before the file is created so that onDestroy will not cancel this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory copy for broadcasts and a persisted copy for getStatus in other
     * components. Both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status from the setStatus call made just before each broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist changes only when a load succeeds, right as it is announced.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is left alone so that destroying the service does not
        // interrupt the write. A pending or running load and any pending or running expansion are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to disk before returning, unlike apply, so a getStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }
}
