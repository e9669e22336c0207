/*
 * Robolectric tests fix how the app's custom widgets behave: how AspectRatioImageView sizes itself
 * from its align flag and ratio attributes, how the three ScrimInsets layouts paint their
 * foreground over system-window insets, and how ColumnGridLayoutManager picks a span count from
 * the RecyclerView's width. Each test builds views directly against one shared activity and drives
 * measure, layout, insets or the main looper by hand. It then checks measured sizes, pixels or the
 * span count.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance per test method, so each test gets a freshly set-up activity and
     * a setContentView in one test never carries into another.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewMeasuresByItsAlignFlag() {
        // The code reads the styleable by position.
        assertEquals(0, R.styleable.AspectRatioImageView_align);
        assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
        assertEquals(2, R.styleable.AspectRatioImageView_ratioViewId);
        assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);
        assertEquals(0, R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // A 100x100 drawable in at most 300x400: the flagged side follows the other.
        String[] flags = {"width", "height", "width|height"};
        // Expected {width, height} per flag: the "height" case expects 400 wide although the width
        // spec caps at 300, so the view's measured size is not clipped to the AT_MOST bound.
        int[][] sizes = {{100, 300}, {400, 100}, {300, 300}};
        for (int i = 0; i < flags.length; i++) {
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.align, flags[i]).build();
            AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setSize(100, 100);
            view.setImageDrawable(drawable);
            view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
            assertEquals(flags[i], sizes[i][0], view.getMeasuredWidth());
            assertEquals(flags[i], sizes[i][1], view.getMeasuredHeight());
        }

        // A ratio view id that no ancestor has, in a window: the search ends at the window's root.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.align, "width")
                .addAttribute(R.attr.ratioViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 100);
        view.setImageDrawable(drawable);
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // These are the same sizes as the plain "width" case: with no matching view found, the 0.5
        // width ratio leaves the result unchanged.
        assertEquals(sizes[0][0], view.getMeasuredWidth());
        assertEquals(sizes[0][1], view.getMeasuredHeight());
    }

    @Test
    public void scrimLayoutsPaintTheirForegroundOverTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        View[] views = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View view : views) {
            // Giving the view 100x100 bounds first gives the bands, top 10 and bottom 20, an area
            // to fill.
            view.layout(0, 0, 100, 100);
            view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            // The layout must clear willNotDraw once it holds insets, since a ViewGroup keeps it
            // set by default and its own drawing would be skipped when drawn through a parent.
            assertFalse(view.willNotDraw());

            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String name = view.getClass().getSimpleName();
            // Row 5 lies in the 10 px top band, row 50 in the uncovered middle and row 85 in the
            // bottom band spanning rows 80 to 99; 0xff0000ff is opaque blue as ARGB and 0 is fully
            // transparent.
            assertEquals(name, 0xff0000ff, bitmap.getPixel(50, 5));
            assertEquals(name, 0, bitmap.getPixel(50, 50));
            assertEquals(name, 0xff0000ff, bitmap.getPixel(50, 85));
        }
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-large-mdpi")
    public void columnCountFollowsTheWidthOnATablet() {
        // A 600 px screen and 3 default columns aim at 200 px columns.
        int[][] widthsAndCounts = {{1000, 5}, {600, 3}};
        // A width of 1000 px at 200 px per column gives 5 columns, and 600 px gives the default 3.
        for (int[] widthAndCount : widthsAndCounts) {
            RecyclerView recycler = new RecyclerView(activity);
            ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
            recycler.setLayoutManager(manager);
            FrameLayout root = new FrameLayout(activity);
            root.addView(recycler, new FrameLayout.LayoutParams(widthAndCount[0], 100));
            activity.setContentView(root);
            // Running the main looper lets the posted layout pass size the recycler before the
            // span count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(widthAndCount[1], manager.getSpanCount());
        }
    }
}
