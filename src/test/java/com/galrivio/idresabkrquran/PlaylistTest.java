/*
 * Tests podcast playlists against a loopback HTTP server that serves one RSS feed at /feed.xml and
 * a 404 for every other path. The expand helper builds a one-track playlist aimed at that server,
 * and building it turns each feed item into an episode, or yields null when the feed can't be
 * fetched. The manager tests call the intent service's onHandleIntent directly, so each request
 * finishes before the test reads its result. Results are read both from the stored status and from
 * the local broadcasts that a receiver records in the broadcasts list. The current playlist is
 * static, so stopServer resets it after every test.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix shared by the manager's action and broadcast names; lastBroadcast strips it, plus
     * "broadcast.", to get the short name.
     */
    private static final String MANAGER = "com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.";
    /**
     * This prefix lacks the Podcast21012 segment that MANAGER has, so extras must be built from
     * this one and not from MANAGER.
     */
    private static final String EXTRA = "com.galrivio.idresabkrquran.PlaylistManager.extra.";
    /**
     * The tests rely on the item order: index 0 ("Second") has no author of its own and an h:m:s
     * duration, and index 1 ("First") has its own author and a bare-seconds duration.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<itunes:author>Feed author</itunes:author>"
            + "<item><title>Second</title><description>Two</description><pubDate>Tue, 15 Dec 2026 08:00:00 +0000</pubDate>"
            + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://h/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>First</title><itunes:author>Guest</itunes:author><itunes:duration>59</itunes:duration>"
            + "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    /**
     * Holds every matching local broadcast in arrival order; it is never cleared during a test, so
     * checks read its tail.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /feed.xml gets the feed; any other path, such as /missing.xml,
            // gets a 404 with a short plain body.
            boolean found = exchange.getRequestURI().getPath().equals("/feed.xml");
            byte[] body = (found ? FEED : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registering for all five actions lets lastBroadcast see whichever broadcast the manager
        // sent last, including failures.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        // An intent filter matches only when every category on the intent is in the filter, so
        // this keeps broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the static playlist so the next test doesn't start with this test's list.
        Podcast21012_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The single track is base plus path, with type "podcast"; the assertions below show that
     * build returns the expanded episodes, or null when the fetch fails.
     */
    private Playlist expand(String path) {
        return new Playlist.PlaylistBuilder("Podcast21012/podcast_playlist_2", "Podcast")
                .addTracks(new String[]{base + path}, new String[]{"Podcast"}, new String[]{""}, new String[]{"podcast"})
                .build();
    }

    @Test
    public void expandingAFeedMakesItsItemsEpisodesAndAMissingFeedFails() {
        Playlist list = expand("/feed.xml");

        assertEquals(2, list.size());
        AudioItem second = list.getItem(0);
        assertEquals("Second", second.title);
        assertEquals("http://h/2.mp3", second.uri);
        assertEquals("Two", second.description);
        assertEquals("Tue, 15 Dec 2026 08:00:00 +0000", second.pubDate);
        // The duration 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, second.durationSeconds);
        // This item has no author tag of its own, so it takes the channel-level author.
        assertEquals("Feed author", second.author);
        assertEquals("Guest", list.getItem(1).author);
        assertEquals(59, list.getItem(1).durationSeconds);
        assertNull(expand("/missing.xml"));
    }

    /**
     * Runs the request on the test thread with no worker, so the status stored by the service is
     * final when getStatus reads it.
     */
    private PlaylistStatus run(Intent intent) {
        Podcast21012_PlaylistManager manager = Robolectric.buildIntentService(Podcast21012_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return Podcast21012_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private Intent intent(String action, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, RuntimeEnvironment.getApplication(), Podcast21012_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Podcast21012_playlist.json");
        // A maxAge of 0 leaves the extra off entirely, so the load gets no age limit from the
        // test.
        if (maxAge > 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String lastBroadcast() {
        // Local broadcasts are delivered through the main looper, so it must be idled before the
        // list is complete.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // For example, MANAGER + "broadcast.ERROR" becomes "ERROR".
        return last.getAction().substring(MANAGER.length() + "broadcast.".length());
    }

    @Test
    public void aSavedListLoadsFreshThenStaleThenNotFoundAndACancelStopsTheLoad() throws Exception {
        Podcast21012_PlaylistManager.setCurrentPlaylist(expand("/feed.xml"));
        // SAVE writes the current playlist to the file; clearing it afterwards means the LOAD
        // below can only succeed by reading that file back.
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", 0)));
        Podcast21012_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, run(intent("LOAD", 0)));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Podcast21012_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("First", loaded.getItem(1).title);
        assertEquals(3723, loaded.getItem(0).durationSeconds);

        // The age is the one stamped inside the file: an hour ago is stale for a one-minute limit.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast21012_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Here 3600000 ms is one hour, which exceeds the 60000 ms limit passed below, so the load
        // reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 3600000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", 60000L)));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        file.delete();
        // With the file gone, the status is NOT_FOUND and the broadcast carries the same name in
        // its STATUS extra.
        assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD", 0)));
        // Called only to idle the looper so that the NOT_FOUND broadcast has arrived; its result
        // isn't needed.
        lastBroadcast();
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        Intent load = intent("LOAD", 0);
        Podcast21012_PlaylistManager manager = Robolectric.buildIntentService(Podcast21012_PlaylistManager.class, load).create().get();
        // The CANCEL goes through onStartCommand, with start id 1, before the queued LOAD is
        // handled, so the LOAD sees the cancel and ends with an ERROR broadcast.
        manager.onStartCommand(intent("CANCEL", 0), 0, 1);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast21012_PlaylistManager.getStatus(manager));
        assertEquals("ERROR", lastBroadcast());

        // A cancel that comes before the queued expand is handled: one ERROR, status cancelled.
        Podcast21012_PlaylistManager.setCurrentPlaylist(expand("/feed.xml"));
        int before = broadcasts.size();
        Intent expand = intent("EXPAND", 0);
        manager = Robolectric.buildIntentService(Podcast21012_PlaylistManager.class, expand).create().get();
        manager.onStartCommand(intent("CANCEL", 0), 0, 1);
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast21012_PlaylistManager.getStatus(manager));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(before + 1, broadcasts.size());
    }

    @Test
    public void theCacheSyncKeepsTheServiceItStartedWithWhenTheScreenStops() throws Exception {
        Host.bindServices();
        final Podcast21012 activity = Robolectric.buildActivity(Podcast21012.class).setup().get();
        // cacheService and playlist are private, so they are reached by reflection.
        final Field cacheService = Podcast21012.class.getDeclaredField("cacheService");
        cacheService.setAccessible(true);
        // onStop clears cacheService on the main thread while the sync loop runs on its worker.
        Playlist list = new Playlist() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public AudioItem getItem(int index) {
                // Nulling the field from inside getItem makes it change during the sync loop,
                // between the loop's start and its use of each item.
                try {
                    cacheService.set(activity, null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                return new AudioItem(AudioItem.TrackType.REMOTE, "http://h/1.mp3", "First", "");
            }
        };
        // The sync runs with this one-item list under the id "episodes".
        list.id = "episodes";
        Field playlist = Podcast21012.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, list);

        // doInBackground is called directly on the test thread; a FALSE result, rather than an
        // exception, shows the task kept the service it started with.
        assertEquals(Boolean.FALSE, activity.new CacheSyncTask().doInBackground(new Object[0]));
    }

    @Test
    public void podcastScreenShowsTheExpandedEpisodesAndATapOpensTheEpisode() {
        // The player returned here is used below to read the repeat mode that the screen sets.
        AudioService player = Host.bindServices();
        Podcast21012 activity = Robolectric.buildActivity(Podcast21012.class).setup().get();

        Podcast21012_PlaylistManager.setCurrentPlaylist(expand("/feed.xml"));
        // Sending PLAYLIST_EXPANDED by hand makes the screen refresh from the current playlist
        // without running the manager.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED"));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // An unlaid-out RecyclerView has no children, so it is measured and given a 480x1600 area
        // so it binds both rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        assertEquals(2, recycler.getChildCount());
        assertEquals("First", ((TextView) recycler.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        // The repeat indicator cycles one track, all tracks, off.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click moves the repeat mode one step through the cycle, which is checked against
        // the player.
        for (Playlist.RepeatMode mode : cycle) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, player.getRepeatMode());
        }

        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast21012_Episode.class.getName(), started.getComponent().getClassName());
        // The extra carries the tapped row's zero-based index, 1.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        Podcast21012_Episode episode = Robolectric.buildActivity(Podcast21012_Episode.class, started).setup().get();
        assertEquals("First", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // Index 1 of a two-episode list is shown as "2 of 2", so the episode screen displays a
        // one-based position.
        assertEquals(episode.getString(R.string.x_of_y, 2, 2), ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }
}
