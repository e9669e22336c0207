/*
 * Checks navigation from each screen. The launcher's drawer lists the screens and starts the
 * podcast screen. The episode screen opens preferences and goes up to its parent. The preferences
 * screen stores the chosen play mode. Services are bound before each test because the screens bind
 * to them during setup. Tests read what each screen starts rather than running it, except that the
 * podcast screen is built from the intent it received.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void registerServices() {
        Host.bindServices();
    }

    @Test
    public void drawerOnTheLauncherListsTheScreensAndStartsThePodcastScreen() {
        Audio133442 activity = Robolectric.buildActivity(Audio133442.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // The toolbar's home button opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The host draws no frames by itself: run the drawer's slide to its end with one drawn frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.nav_list);
        // The children are read by position: 0 is the launcher's own entry and 1 the podcast
        // screen.
        assertEquals("Audio", ((TextView) list.getChildAt(0)).getText().toString());
        TextView podcast = (TextView) list.getChildAt(1);
        assertEquals("Podcast", podcast.getText().toString());
        podcast.performClick();

        // The click only records the start; the podcast screen is then built from that very
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast21012.class.getName(), started.getComponent().getClassName());
        Podcast21012 podcastScreen = Robolectric.buildActivity(Podcast21012.class, started).setup().get();
        assertTrue(podcastScreen.findViewById(R.id.drawer_layout) != null);
    }

    @Test
    public void episodeScreenOpensPreferencesAndGoesUpToItsParent() {
        // Built with no extras, so no track index is passed.
        Podcast21012_Episode activity = Robolectric.buildActivity(Podcast21012_Episode.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The episode screen has no drawer, unlike the launcher and podcast screens.
        assertTrue(activity.findViewById(R.id.drawer_layout) == null);

        shadow.clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(android.R.id.home);
        Intent up = shadow.getNextStartedActivity();
        assertEquals(Podcast21012.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to an existing podcast screen instead of stacking a new one, and the
        // episode screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingThePlayModeUpdatesTheSummaryAndTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
        // With nothing stored, both the summary and the default show STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // setValue stores the value in the preferences, which getDefaultPlayMode then reads back;
        // the summary follows the stored value.
        playMode.setValue("DOWNLOAD");

        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
