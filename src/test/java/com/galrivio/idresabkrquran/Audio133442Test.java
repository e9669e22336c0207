/*
 * Checks that the launcher screen's list shows one row per entry of its title array, in the same
 * order.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio133442Test {

    @Test
    public void launcherScreenListsTheTracksOfTheResourceArrays() {
        Host.bindServices();
        Audio133442 activity = Robolectric.buildActivity(Audio133442.class).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio133442_track_titles);

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A spec of 0 is UNSPECIFIED, so the list measures to its content. The 480×1600 layout
        // then creates the rows, and the count check passes only if every title fits within that
        // height.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.title_text);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
