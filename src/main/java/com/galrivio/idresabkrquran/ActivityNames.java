/*
 * Turns a position in R.array.activity_000_classes into a display title through a string resource
 * named after that entry.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;

/**
 * The titles of the screens listed in R.array.activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The "<Name>_activity_title" string of entry index, or "" when there is none. */
    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index, or one past the array's end, yields the empty string instead of
        // throwing.
        if (index < 0 || index >= classes.length) return "";
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        // getIdentifier returns 0 when no such string exists, and then the entry's own name serves
        // as the title.
        return id != 0 ? context.getString(id) : classes[index];
    }
}
