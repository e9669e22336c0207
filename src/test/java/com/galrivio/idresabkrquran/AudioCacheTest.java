/*
 * Drives the download cache end to end. A local HTTP server serves a 40000-byte pattern for .mp3
 * paths and an HTML page otherwise. The AudioCacheService under test starts worker services, and
 * runStarted or drain executes each one synchronously, in the order it was started. A receiver
 * collects every cache, downloader and updater broadcast into received, and last() picks the
 * newest of a kind. Each test checks both the service's state queries and the broadcasts sent.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the app uses.
     */
    private static final String P = "com.galrivio.idresabkrquran.";
    /**
     * Filled with i mod 256 in setUp, so a dropped, repeated or reordered byte in a downloaded
     * copy fails the array comparisons.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Every broadcast the receiver saw, in arrival order; it is cleared where an older intent of
     * the same action would otherwise match.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ServiceController<AudioCacheService> controller;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager's instance outlives Robolectric's reset: drop the receivers that
        // services of earlier test classes left registered in it.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a fresh manager.
        instance.set(null, null);
        // The host's part: external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path's ending decides the body. page.mp3.html gets HTML typed text/html,
            // while missing.mp3 gets audio bytes but a 404 status.
            byte[] body = path.endsWith(".mp3") ? audio : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        // Without this category in the filter, an intent that carries CATEGORY_DEFAULT would not
        // be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Maps registered by name outlive a test in the shared sandbox.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // create() runs onCreate only. The service is neither started nor bound, and the tests
        // call its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        // setCurrentFile starts a loader. It must be taken off the started-service queue here, or
        // a test's first runStarted would meet it instead of the service the test expects.
        runStarted(AudioCacheLoader.class); // the first load finds no file yet
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives a test too: its receivers are taken out.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** Takes the next service the code started and runs it the way Android would; receivers then see its replies. */
    private Intent runStarted(Class<?> type) {
        // Services must be run in the order they were started; the assertion fails when the
        // queue's next intent is for another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs directly on the calling thread, so the work is done when it returns.
        // Only main-thread posts, such as local broadcasts, are still pending.
        if (type == FileDownloader.class)
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        else if (type == AudioCacheLoader.class)
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        else
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent last(String action) {
        Intent found = null;
        // Keeps overwriting, so the newest intent of that action wins; returns null when none
        // arrived.
        for (Intent i : received) if (i.getAction().equals(P + action)) found = i;
        return found;
    }

    @Test
    public void downloadsAFileWithProgressIntoTheCache() throws Exception {
        String url = base + "episode.mp3";
        // Returns true and queues the download; the FileDownloader itself runs only at the
        // runStarted below.
        assertTrue(service.startDownload(url, false, false, null));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(url));
        runStarted(FileDownloader.class);

        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // Both counts equal 40000 in the newest progress report, so it covers the whole file.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

        // A request that starts no download (the file is on disk, or no URI) leaves no
        // downloading notification in the foreground.
        assertTrue(service.startDownload(url, false, false, null));
        // An empty URI is refused with false.
        assertFalse(service.startDownload("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedRefusedAndCancelledDownloadsAreReported() {
        String missing = base + "missing.mp3";
        service.startDownload(missing, false, false, null);
        runStarted(FileDownloader.class);
        // The error message carries the HTTP status.
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        runStarted(AudioCacheSaver.class); // the map is saved once no download runs

        // Cleared so that last(ERROR) below can only find the second failure's intent.
        received.clear();
        String page = base + "page.mp3.html";
        service.startDownload(page, false, false, null);
        runStarted(FileDownloader.class);
        // The refusal follows from the response's content type despite the .mp3 in the path, and
        // no partial file is left behind.
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        runStarted(AudioCacheSaver.class);

        String url = base + "other.mp3";
        service.startDownload(url, false, false, null);
        // Taken from the queue but not run yet, so the cancel can be handled first.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The cancel is delivered through onStartCommand (start id 2) before onHandleIntent runs
        // the download. The cancel is therefore already known when the download begins, and the
        // outcome does not depend on timing.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void theMapIsSavedLoadedAndMergedWithAnotherCacheFile() throws Exception {
        String url = base + "episode.mp3";
        // Progress for a URL that is not downloaded; it must survive both the merge and the save.
        service.setProgress(url, 4200);
        AudioCacheMap other = new AudioCacheMap();
        other.setPath(base + "old.mp3", "/x/old.mp3");
        other.setDownloaded(base + "old.mp3", true);
        // Saved under a second file name, which mergeFile then reads.
        other.save(app, "Podcast21012_cache.dat", null);

        // mergeFile starts an AudioCacheLoader; its LOADED broadcast names the merged file.
        service.mergeFile("Podcast21012_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("Podcast21012_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(base + "old.mp3"));
        // The entry set before the merge is kept alongside the merged one.
        assertEquals(4200, service.getProgress(url));

        AudioCacheService.saveCache(app, service);
        runStarted(AudioCacheSaver.class);
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "audio_cache.dat", null);
        assertEquals(4200, loaded.getProgress(url));
        assertEquals("old.mp3", new File(loaded.getFilePath(base + "old.mp3")).getName());
        assertTrue(loaded.isDownloaded(base + "old.mp3"));
        // The merged file is removed once its entries have been taken over.
        assertFalse(app.getFileStreamPath("Podcast21012_cache.dat").exists());
    }

    /** An updater whose save is cut short by a CANCEL that destroys the service on the main thread. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        @Override
        public java.io.FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
            // onDestroy runs on this same instance before delegating, so the file is opened only
            // after the updater has been destroyed.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void theUpdaterReportsASaveCancelledWhileItRunsAsCancelled() {
        // The intent names a cache file, a key and a path. The updater's save of that file reaches
        // openFileOutput, where the override cuts it short.
        Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Podcast21012_cache.dat")
                .putExtra(P + "extra.KEY", base + "episode.mp3").putExtra(P + "extra.PATH", "/x/episode.mp3");
        Robolectric.buildIntentService(CancelledUpdater.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last("AudioCacheUpdater.broadcast.CANCELLED"));
    }

    @Test
    public void theTrackListResetsProgressThroughTheBoundCacheService() {
        Host.bindServices();
        // Points the screen's bind at this test's service rather than the one Host created, so the
        // progress set here is the progress the menu resets.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        Audio133442 activity = Robolectric.buildActivity(Audio133442.class).setup().get();
        String track = "http://localhost:8765/audio/track1.mp3";
        // Set after the screen is built, so only the menu action can bring it back to 0.
        service.setProgress(track, 3000);

        // The item goes straight to onContextItemSelected with no menu shown, so its id and group
        // must be the values the screen's handler checks.
        RoboMenuItem reset = new RoboMenuItem(1); // "Reset progress" of track 1, which is not playing
        reset.setGroupId(18);
        activity.onContextItemSelected(reset);
        assertEquals(0, service.getProgress(track));
    }

    @Test
    public void deletingADownloadRemovesItsFile() throws Exception {
        String url = base + "episode.mp3";
        service.startDownload(url, false, false, null);
        runStarted(FileDownloader.class);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(service.deleteDownloaded(url));
        // Polls up to 100 times at 10 ms, about one second. Each pass idles the main looper, so a
        // DELETED broadcast posted from the background thread reaches the receiver.
        for (int i = 0; i < 100 && last("AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10); // FileDeleteTask deletes on a background thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        // TO_PATH names the removed file, which must be the one the download wrote.
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void theEpisodeScreenDownloadsInDownloadModeThenPlaysTheFileAndDeletesIt() throws Exception {
        String url = base + "episode.mp3";
        // The static current playlist holds one remote track. It is reset to null at the end so
        // that later tests do not inherit it.
        Podcast21012_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast21012/podcast_playlist_2", "Podcast")
                .addTracks(new String[]{url}, new String[]{"Episode"}, new String[]{""}, new String[]{"remote"}).build());
        // commit() writes synchronously, so the screen already sees DOWNLOAD mode when it is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        // The host's part: each bind gets the binder of its created service.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        Podcast21012_Episode episode = Robolectric.buildActivity(Podcast21012_Episode.class,
                new Intent(app, Podcast21012_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the status text and the progress bar's visibility at the moment each
                // progress report arrives, since both change again once the download ends.
                shown.add(status.getText() + " " + episode.findViewById(R.id.download_progress).getVisibility());
            }
        }, progress);
        // Runs whatever services the screen's setup started, before play is pressed.
        drain(player);

        episode.findViewById(R.id.play).performClick();
        // The cached file gets a 1000 ms duration so the player can prepare it once the download
        // finishes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        drain(player);

        // kB here means 1000 bytes: 40000 bytes shows as 40.00 kB, and the first report came at
        // about 16380 bytes. View.VISIBLE prints as 0.
        assertEquals("Downloading 16.38 kB of 40.00 kB " + View.VISIBLE, shown.get(0));
        File file = new File(service.getFilePath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(player.isCached());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Downloaded", status.getText().toString());

        // The PLAY that played the file came from the autoplay PendingIntent the download carried.
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Waits up to about a second for the background delete, then idles so that its main-thread
        // results arrive.
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(10); // FileDeleteTask deletes on a background thread
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        Podcast21012_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Android delivers each intent the code starts a service with. */
    private void drain(AudioService player) {
        shadowOf(Looper.getMainLooper()).idle();
        // peek chooses the target without consuming the intent; each branch then takes it off the
        // queue, including runStarted.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            // The player and the cache service are long-lived objects, so their starts go to
            // onStartCommand on the same instances. Worker services are built fresh per intent by
            // runStarted.
            if (type.equals(AudioService.class.getName()))
                player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
            else if (type.equals(AudioCacheService.class.getName()))
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
            else
                runStarted(type.equals(FileDownloader.class.getName()) ? FileDownloader.class
                        : type.equals(AudioCacheLoader.class.getName()) ? AudioCacheLoader.class : AudioCacheSaver.class);
            // Idling after each intent lets its broadcasts and posted work start further services,
            // which the loop also runs until the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
