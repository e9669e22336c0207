/*
 * Holds an activity and an intent so that opening a screen can be passed around as a Runnable;
 * run() calls startActivity on that activity with that intent.
 */
package com.galrivio.idresabkrquran;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one screen from another when run.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
