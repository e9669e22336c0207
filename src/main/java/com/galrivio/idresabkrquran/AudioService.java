/*
 * Playback service holding one Playlist and at most one MediaPlayer. onStartCommand turns PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS intents into play, pause, resume and stop calls. play builds a
 * fresh player for the chosen track and prepares it asynchronously; onPrepared then starts it, and
 * an updater broadcasts the position once a second. On completion the service asks the playlist
 * for the next index, and a PLAY for a playlist not yet in memory waits in the pending fields
 * until setLoadedPlaylist delivers it. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it.
 */
package com.galrivio.idresabkrquran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind it and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it plays
 * the tracks of its playlist with a MediaPlayer (an asset, a downloaded copy from the audio cache,
 * or the remote address as a stream), moves on by the playlist's repeat and shuffle modes when a
 * track completes, and reports its state, track, position and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.galrivio.idresabkrquran";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The audio cache file whose downloads the player plays instead of streaming. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist managers hand loaded and expanded lists to. */
    private static AudioService instance;

    /** The player type the screen that last gave a playlist asked for (0 audio, 2 podcast). */
    public int playerType;
    /** Position in a queue of pending tracks; the screens reset it to 0. */
    public int queueIndex;
    /** The index of the track being played, -1 when none. */
    public int currentIndex = -1;

    /**
     * The list being played; its current index is set to currentIndex before each advance.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set per track by play: streaming when the remote address is played directly, cached when a
     * downloaded copy is used; both are false for assets.
     */
    private boolean streaming;
    private boolean cached;
    private boolean autoStart;
    private boolean playlistChanged;
    /**
     * Milliseconds to seek to once prepared, -1 for none; it also holds the seek of a PLAY waiting
     * for its playlist.
     */
    private int pendingSeek = -1;
    /** A PLAY waiting for its playlist to be loaded: the track index, or -1. */
    private int pendingTrack = -1;
    /**
     * Id of the playlist a waiting PLAY needs, compared in setLoadedPlaylist.
     */
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the service on the main thread, so the position updater and the pending-play
     * check of setLoadedPlaylist run there.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // pause does not remove this callback; the loop ends at its next run because the state
            // is no longer Playing.
            if (state != PlaybackState.Playing) return;
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", getPosition());
            intent.putExtra(PACKAGE + ".extra.FILE", getCurrentItem().uri);
            broadcastManager.sendBroadcast(intent);
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static so that setLoadedPlaylist and setExpandedPlaylist can reach the running service;
        // both do nothing while it is null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // The player type changes only when the intent carries it.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, play continues from the playlist's current index, or from 0
            // when no playlist is held yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // No current track (nothing chosen yet): play starts at the first in play order.
            if (index == -1 && playlist != null) index = playlist.advance(Playlist.AdvanceReason.MANUAL);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The request names a playlist and how to load it, and the held playlist is either
            // missing or a different one.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here (the service was started by a finished download): load it
                // and play once the playlist manager hands it over.
                pendingTrack = index;
                pendingPlaylistId = playlistId;
                pendingSeek = seekTo;
                try {
                    // The waiting play runs only when setLoadedPlaylist later receives a list with
                    // this id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the waiting play; the leftover id and seek
                    // are ignored while pendingTrack is -1.
                    pendingTrack = -1;
                }
            } else if (state == PlaybackState.Paused && index == currentIndex && seekTo < 0) {
                // Only a paused player on the same track with no seek is resumed in place; any
                // other PLAY rebuilds the player through play.
                resume();
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The playlist's index is reset to the track actually loaded before stepping, so
                // NEXT and PREVIOUS move from that track even if the playlist's index was changed
                // elsewhere.
                playlist.setCurrentIndex(currentIndex);
                play(playlist.advance(Playlist.AdvanceReason.MANUAL), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.setCurrentIndex(currentIndex);
                play(playlist.previous(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays track index of the playlist from seekTo milliseconds (-1: the start). */
    private void play(int index, int seekTo) {
        // An index outside the playlist, including -1 from an advance with nothing left, stops
        // playback instead.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentIndex = index;
        AudioItem item = playlist.getItem(index);
        // The previous player is released before a new one is made, which also stops its position
        // updates, so only one player exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        pendingSeek = seekTo;
        streaming = false;
        cached = false;
        try {
            if (item.isLocal()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder when it has one: folder "audio"
                // and address "a.mp3" open "audio/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // openFd works only for assets stored uncompressed; a compressed one throws
                // FileNotFoundException and ends in fail below.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                fd.close();
            } else {
                // A downloaded copy in the audio cache is preferred; otherwise the remote address
                // is streamed.
                String cachedPath = getDownloadedPath(item.uri);
                if (cachedPath != null) {
                    cached = true;
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Reports an error with the track's title and leaves the state Stopped; currentIndex
            // keeps pointing at the failed track.
            fail(getString(R.string.error_message, item.title));
            return;
        }
        // Order matters: hasTrack is true only once the state leaves Stopped, so Preparing must be
        // set before broadcastNowPlaying or the now-playing text would be empty.
        setState(PlaybackState.Preparing);
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastNowPlaying();
        // Returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    /** The downloaded copy of an address in the audio cache, or null. */
    private static String getDownloadedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null || !cache.isDownloaded(uri)) return null;
        String path = cache.getFilePath(uri);
        // A record marked downloaded whose file no longer exists falls back to streaming.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that play has already replaced are ignored.
        if (mp != player) return;
        // Only a positive seek is applied; 0 and -1 both start from the beginning.
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        mp.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) return;
        playlist.setCurrentIndex(currentIndex);
        // Advancing with COMPLETED lets the playlist apply its repeat and shuffle modes; -1 means
        // nothing follows, and playback stops.
        int next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) stop();
        else play(next, -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        fail(getString(R.string.error_message, getCurrentTitle()));
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only a playing player is paused; a PAUSE during Preparing is ignored, and the track
        // still starts once prepared.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void resume() {
        // Reached from onStartCommand only in the Paused state, where the player is non-null.
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        // A state broadcast goes out only on a real change, but the now-playing text, now empty,
        // is always sent.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so that others holding the same Playlist object see the
        // playback state.
        if (playlist != null) playlist.state = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PACKAGE + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem gives the empty item when there is no current track, so this extra is
        // never null.
        intent.putExtra(PACKAGE + ".extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", hasTrack() ? getCurrentItem().title : "");
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A playlist manager loaded a list: a PLAY that waits for it starts now. */
    static void setLoadedPlaylist(final Playlist loaded) {
        final AudioService service = instance;
        // Without a running service, or with a null list, the call does nothing.
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a waiting PLAY for this playlist id acts, and any other loaded list is
                // ignored; pendingTrack is cleared so the track plays once.
                if (service.pendingTrack >= 0 && loaded.id.equals(service.pendingPlaylistId)) {
                    int track = service.pendingTrack;
                    service.pendingTrack = -1;
                    // The list is installed before play so that play checks the index against it.
                    service.setPlaylist(loaded);
                    service.play(track, service.pendingSeek);
                }
            }
        });
    }

    /** A playlist manager expanded a list anew: the playing copy of it has changed. */
    static void setExpandedPlaylist(Playlist expanded) {
        AudioService service = instance;
        // Only the flag is set; the playing list object is not replaced.
        if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist))
            service.setPlaylistChanged(true);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; the track playing stays current when it is in the new list. */
    public void setPlaylist(Playlist newPlaylist) {
        // Example: if index 3 is playing and its item sits at index 5 of the new list, 5 becomes
        // current in both; if the item is absent, currentIndex becomes -1 and playback stops while
        // the old list is still installed.
        if (newPlaylist != null && newPlaylist != playlist && playlist != null && hasTrack()) {
            int index = newPlaylist.indexOf(getCurrentItem());
            currentIndex = index;
            if (index != -1) newPlaylist.setCurrentIndex(index);
            else stop();
        }
        playlist = newPlaylist;
    }

    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        // Falls back to the shared empty item when there is no playlist or getItem gives null.
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getCurrentTitle() {
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    /** Whether a track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && playlist != null && playlist.isValidIndex(currentIndex);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isCached() {
        return cached;
    }

    /** The position in milliseconds, -1 when nothing is playing or paused. */
    public int getPosition() {
        // -1 while Preparing or Stopped, when the player has no valid position to report.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public boolean isDurationKnown() {
        // Requires a value greater than 0, so both 0 and -1 count as unknown.
        return getDuration() > 0;
    }

    public void seekTo(int position) {
        // Ignored while Preparing or Stopped; a start position for a new track goes through
        // EXTRA_SEEK_TO and pendingSeek instead.
        if (player != null && (isPlaying() || isPaused())) player.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes read as OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
