/*
 * Plays the launcher screen's list through a real AudioService bound via Host, with fixed media
 * durations. Every file-descriptor source counts as a 5000 ms silence.mp3, and the remote track1
 * URL as 65000 ms. After each click, idle() hands every service start to that one service, so the
 * assertions see the state after the command ran. A third test checks the playlist's cursor rules
 * without a screen.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private AudioService service;
    private Audio133442 activity;

    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the media the player opens (the asset is opened by file descriptor)
        // and the binder that bindService hands out.
        DataSource.setFileDescriptorTransform((fd, offset) -> "silence.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("silence.mp3"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/track1.mp3"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = Host.bindServices();
        activity = Robolectric.buildActivity(Audio133442.class).setup().get();
        idle();
    }

    /** Android delivers the intents the screen starts the service with. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Every started intent is treated as one for the AudioService. getNextStartedService
        // removes it, so the loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsPauseSkipAndStop() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measure and layout create the rows, so child 0 exists to be clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        recycler.getChildAt(0).performClick();
        idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.currentIndex);
        assertEquals("Silence", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The asset's 5000 ms shows as 0:05, minutes then two-digit seconds.
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // While playing, the play button is GONE and pause is shown in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        press(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next moves the cursor from 0 to 1, the remote track registered with 65000 ms.
        press(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, service.currentIndex);
        assertEquals("Track 1", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        press(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aCompletedTrackAdvancesToTheNext() {
        press(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.currentIndex);

        // The silent asset plays to its end (5 s).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // The 6 s step passes the 5 s duration, so completion fires; idle() then delivers any
        // starts that followed.
        idle();
        assertEquals(1, service.currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track 1", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theCursorFollowsRepeatAndShuffleModes() {
        Playlist playlist = new Playlist.PlaylistBuilder("p", "P")
                .fromResources(app, R.array.Audio133442_track_files, R.array.Audio133442_track_titles,
                        R.array.Audio133442_track_descriptions, R.array.Audio133442_track_types)
                .build();
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completed track repeats (3 stays 3), but a manual advance still moves
        // on, wrapping to 0.
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, completing index 3 gives -1, the end of the list, so 3 is the last
        // index.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps the completed last track to 0, and previous() from 0 wraps back to 3.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.previous());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // size() completed advances under SHUFFLE must give size() distinct indices, so one
        // shuffled pass plays each track once.
        for (int i = 0; i < playlist.size(); i++) played.add(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(playlist.size(), played.size());
    }
}
