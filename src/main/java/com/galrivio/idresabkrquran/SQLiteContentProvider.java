/*
 * Abstract ContentProvider base whose inTransaction flag holds a separate value for each thread.
 */
package com.galrivio.idresabkrquran;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
