/*
 * Builds the launcher activity through its whole lifecycle with the test binders in place, then
 * lays its window out at exactly 480×1600 pixels. It prints the activity's title, then every
 * visible non-empty text in the view tree, indented two spaces per level of depth.
 */
package com.galrivio.idresabkrquran;


import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher screen Audio133442, the way Android does,
 * then prints the texts the screen shows. Not part of the test suite; the README names the
 * command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        Host.bindServices();
        Activity activity = Robolectric.buildActivity(Audio133442.class).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children, so only text a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
