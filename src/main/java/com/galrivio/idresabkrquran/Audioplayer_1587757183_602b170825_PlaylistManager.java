/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. onHandleIntent dispatches on the intent action: LOAD reads a playlist file and checks
 * its age, EXPAND rebuilds the current static playlist from resource string arrays, and SAVE
 * writes the current playlist to a file. Every status change goes through setStatus into a private
 * SharedPreferences file, so the static getStatus, isLoading, isSaving and isExpanding can read it
 * from any context. Results go out as local broadcasts carrying the file name, playlist id or
 * status. The static currentPlaylist carries the latest loaded or expanded playlist between
 * intents, and CANCEL is caught early in onStartCommand.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587757183_602b170825_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onHandleIntent writes it
     * on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a CANCEL intent and never cleared for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance between intents; LOAD and EXPAND replace it on
     * success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the file being read or saved so that onStartCommand and onDestroy, on the main thread,
     * can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder of the last EXPAND so it can be cancelled from the main thread; it is not
     * cleared afterwards.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587757183_602b170825_PlaylistManager() {
        super("Audioplayer_1587757183_602b170825_PlaylistManager");
    }

    /**
     * Action strings in this class start with this prefix, while the extra keys use a shorter
     * prefix without the numbered segment.
     */
    public static String getPrefix() {
        return "com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load a playlist file.
     *
     * @param context  Target context.
     * @param fileName File name of the playlist file to load data from.
     * @return The load intent.
     * @see Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent: the action selects the LOAD branch of onHandleIntent, and the class
        // targets this service.
        Intent intent = new Intent("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1587757183_602b170825_PlaylistManager.class
        );

        intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the max age is above zero, so a load started by this intent is never reported STALE.
        intent.putExtra(
                "com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L
        );

        return intent;
    }

    /**
     * Load a playlist file.
     *
     * @param fileName        Filename to load from.
     * @param maxAgeMillisecs The maximum age, in milliseconds, allowed for the playlist to be
     *                        considered "fresh."
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null unless the file is fresh; the caller tells the outcomes apart by the status
        // and the cancel flags.
        Playlist playlist = null;
        // Stored in the field before opening so that a CANCEL arriving during open can mark this
        // very object.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The clock is read before open, so the age is measured from when loading began,
                // not after the file was read.
                long currentMillisecs = System.currentTimeMillis();
                playlistFile.open(this, fileName);

                // On cancel this returns null and the caller sets the status; a failure ends as
                // ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // A negative age means the stored timestamp lies in the future. Example: with
                    // a timestamp 2000 ms before now, the age is 2000.
                    long ageMillisecs = currentMillisecs - playlistFile.timestamp;

                    // Example: with a one-day max age of 86400000 ms, an age of 90000000 is stale,
                    // an age of 2000 is fresh and an age of -5 is stale. A max age of 0 or below
                    // always takes the else branch.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The fresh playlist goes to AudioService here, while currentPlaylist is
                        // only set later in onHandleIntent once cancellation has been checked.
                        AudioService.setLoadedPlaylist(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the playlist manager.
     *
     * @param context Context.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a constant name; setStatus only ever
            // writes name() values.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            ));
        }

        return status;
    }

    /**
     * Sets the current static playlist.
     *
     * @param playlist The new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587757183_602b170825_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param fileName Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name skips straight to the
        // ERROR_SAVING path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    // Returning here keeps a successful save from falling through to the error
                    // status and broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid input or an IOException. The error broadcast then carries
        // ERROR_SAVING, because broadcastError reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Set the status of the playlist manager.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves in-process reads such as onDestroy and broadcastError, and the
        // preference serves the static getters.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcast when the playlist is saved.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a status value into the SharedPreferences store.
     *
     * @param key   Preference key.
     * @param value The value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast when an error occurs.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the failing status first and the
        // broadcast carries the reason.
        intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current static playlist.
     *
     * @return The current static playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist manager is currently expanding a playlist, false if not.
     *
     * @param context Context.
     * @return True if the playlist manager is currently expanding a playlist, false if not.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is currently loading or expanding, false if not.
     *
     * @param context Context.
     * @return True if the service is currently loading or expanding, false if not.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is currently saving or expanding, false if not.
     *
     * @param context Context.
     * @return True if the service is currently saving or expanding, false if not.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every result is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the playlist manager was being used to load/expand/build a playlist, stop it.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.LOAD".equals(action)) {
                // The status is published before the extras are read, so the static isLoading
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default max age is one day. createLoadIntent always
                // passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty file name is an error before any file access, and no
                // not-loaded broadcast is sent.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // The builder may remain from an earlier EXPAND in this instance; its
                    // cancelled state is also treated as a cancelled load.
                    boolean fileCancelled = playlistFile != null && playlistFile.isCancelled();
                    boolean builderCancelled = playlistBuilder != null && playlistBuilder.isCancelled();

                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is dropped and currentPlaylist is left unchanged.
                    if (cancelled || fileCancelled || builderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on a successful, uncancelled load,
                            // so SAVE and EXPAND then work on this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra(
                                    "com.galrivio.idresabkrquran.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Covers a null result without cancellation; the status extra tells why,
                        // such as STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static currentPlaylist, so it needs an earlier successful
                // LOAD, EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    // The id is saved before building so that later error broadcasts name the
                    // playlist the expansion started from.
                    String oldPlaylistId = playlist.id;

                    int filesResId = intent.getIntExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra(
                            "com.galrivio.idresabkrquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );

                    int trackTypesResId = intent.getIntExtra(
                            "com.galrivio.idresabkrquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );

                    String fileName = intent.getStringExtra(
                            "com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME"
                    );

                    // An empty file name turns saving off. A null name passes this check, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.galrivio.idresabkrquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );

                    Playlist expandedPlaylist;

                    // A cancel received before the build skips the resource reads entirely; the
                    // return leaves the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        Resources res = playlist != null ? getResources() : null;

                        if (res != null) {
                            // The new builder keeps the current playlist's id and title, and the
                            // metadata fields are copied below; the tracks come from the four
                            // resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistBuilder != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.author = playlist.author;
                                builder.artist = playlist.artist;
                                builder.subtitle = playlist.subtitle;
                                builder.artwork = playlist.artwork;
                                expandedPlaylist = builder
                                        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // This checks the cancel flag and the builder's own, which onStartCommand or
                    // onDestroy may set during the build.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast
                            // goes out.
                            AudioService.setExpandedPlaylist(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced so that a later SAVE writes the
                                // expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, moving the status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing file name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent would only see it after the current job
        // finishes. cancelled is never reset, so this instance reports later LOAD and EXPAND
        // requests as cancelled until stopSelf ends it.
        if (intent != null && "com.galrivio.idresabkrquran.Audioplayer_1587757183_602b170825.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                // The state is set directly, so the loop inside the file object must check it for
                // the cancel to take effect.
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Asks the service to stop; the job already running on the worker thread goes on until
            // it next checks its cancel flags.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
