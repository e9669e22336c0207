/*
 * Tests the track info dialog of Audio133442: for a live stream it fetches a statistics page from
 * the stream's server, and for a file it reads the file's tags, showing a progress dialog while a
 * TrackInfoLoader runs. A loopback server serves a chosen page but holds each reply until the
 * answer latch is counted down. Tests can therefore release it at once or cancel the fetch while
 * it waits. fetches counts the requests, to prove that a failed stream is not asked again. waitFor
 * polls and idles the main looper between sleeps, so results posted back to the main thread get
 * delivered.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Starts at 1 and holds every reply until it is counted down; stopServer counts it down too,
     * so a blocked handler thread is freed before the server stops.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void stopServer() {
        answer.countDown();
        if (server != null) server.stop(0);
    }

    /** Serves the page as the stream server's 7.html once answer is counted down; returns a stream URL there. */
    private String serve(final String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so waiting on answer blocks only that
        // request and not the test.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                // An interrupted wait is ignored and the page is still sent.
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static Audio133442 startScreen() {
        Host.bindServices();
        return Robolectric.buildActivity(Audio133442.class).setup().get();
    }

    private static AudioItem track(Audio133442 activity, int index) throws Exception {
        // playlist is private, so it is read by reflection; the item returned is the live one, so
        // setting its uri redirects that track on the screen.
        Field playlist = Audio133442.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return ((Playlist) playlist.get(activity)).getItem(index);
    }

    /** Chooses "Track info" (group Menu.FIRST + 5) of the track's context menu. */
    private static void chooseTrackInfo(Audio133442 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, and returns quietly on timeout so the
     * assertions that follow report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatisticsAndTheFileTags() throws Exception {
        // The assertions below read this line as 3 listeners, 7 peak, 100 maximum, 5 unique and
        // 128 kbps, with the stream title last.
        String streamUrl = serve("<html><body>3,1,7,100,5,128,Evening recital</body></html>");
        answer.countDown();
        // The file URL is on the same server; its tags come from the shadow retriever, which is
        // keyed by this exact URL string.
        String fileUrl = streamUrl.replace("/live", "/audio/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(fileUrl, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(fileUrl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(fileUrl, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitals");
        ShadowMediaMetadataRetriever.addMetadata(fileUrl, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        final Audio133442 live = startScreen();
        track(live, 3).uri = streamUrl;
        // The dialog joins its lines with the platform line separator.
        String nl = System.getProperty("line.separator");

        chooseTrackInfo(live, 3);
        waitFor(() -> live.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live stream" + nl + nl + "Evening recital", text(dialog, R.id.title_text));
        assertEquals("The stream is online." + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 7" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream from the local server.", text(dialog, R.id.description_text));

        // A second screen: Robolectric's showDialog prepares a managed dialog only when it creates it.
        final Audio133442 file = startScreen();
        track(file, 1).uri = fileUrl;
        chooseTrackInfo(file, 1);
        waitFor(() -> file.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title stays the playlist's own "Track 1" even though the file is tagged with another
        // title.
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Recitals", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("The first track, played from the local server.", text(dialog, R.id.description_text));
        // The pending item is cleared once its dialog is shown.
        assertNull(file.pendingTrackInfoItem);
    }

    @Test
    public void anAssetsTrackInfoOpensBeforeThePlaylistIsLoaded() throws Exception {
        final Audio133442 activity = startScreen();
        // As after recreation: the saved item is back, the playlist is not loaded yet.
        activity.pendingTrackInfoItem = track(activity, 0);
        Field playlist = Audio133442.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, null);

        activity.showDialog(3);
        waitFor(() -> activity.showingTrackInfo);
        // The playlist is null, so the dialog can only come from the pending item.
        assertEquals("Silence", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aStreamWhoseStatisticsFailIsNotFetchedAgain() throws Exception {
        String streamUrl = serve("<html><body>Shoutcast server: no stream</body></html>");
        answer.countDown();
        final Audio133442 activity = startScreen();
        track(activity, 3).uri = streamUrl;

        chooseTrackInfo(activity, 3);
        waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        // A page that doesn't parse as statistics leaves the shoutcast part hidden and records the
        // URL as lastBadUrl.
        assertEquals(streamUrl, activity.lastBadUrl);

        dialog.cancel();
        chooseTrackInfo(activity, 3);
        waitFor(() -> activity.showingTrackInfo);
        assertTrue(activity.showingTrackInfo);
        // The second request matches lastBadUrl, so no task is started and the server count stays
        // at 1.
        assertNull(activity.trackInfoTask);
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // answer isn't counted down here, so the request waits until after the cancel.
        String streamUrl = serve("<html><body>3,1,7,100,5,128,Late show</body></html>");
        Audio133442 activity = startScreen();
        track(activity, 3).uri = streamUrl;

        chooseTrackInfo(activity, 3);
        // Kept in a local variable so the task can be checked after the cancel.
        final TrackInfoLoader task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is released only after the cancel, so the background work ends with the task
        // already cancelled.
        answer.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertFalse(activity.showingTrackInfo);
        // The cancelled task opens no info dialog, so the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPageThatIsNotTheStatisticsLineIsReportedAsBadHtml() throws Exception {
        String page = "<html><body>Shoutcast server: no stream</body></html>";
        String streamUrl = serve(page);
        answer.countDown();
        // One-element arrays act as holders that the anonymous listener can write into.
        final String[] bad = new String[2];
        final CacheResult[][] metadata = new CacheResult[1][];
        // Downloads is run directly with a listener, without any screen.
        new Downloads(new TrackInfoLoader.OnMetadataListener() {
            @Override
            public void onMetadata(CacheResult[] results) {
                metadata[0] = results;
            }

            @Override
            public void onBadHtml(String uri, String html) {
                bad[0] = uri;
                bad[1] = html;
            }
        }).execute(streamUrl);
        // Waits for onMetadata; the bad-page values are checked after it.
        waitFor(() -> metadata[0] != null);

        assertEquals(streamUrl, bad[0]);
        assertEquals(page, bad[1]);
        assertNotNull(metadata[0]);
        // A bad page yields the shared CacheResult.empty() instance itself, not just an equal
        // result.
        assertSame(CacheResult.empty(), metadata[0][0]);
    }
}
