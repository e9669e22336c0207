/*
 * Runs download requests one after another on the IntentService's worker thread, writing each
 * address's body to its target path. onStartCommand runs on the main thread before an intent is
 * queued and keeps the shared set of cancelled addresses. The worker checks that set before
 * connecting and after each read. Every broadcast copies all extras of its request, so receivers
 * can tell which download it concerns. Its action is the broadcast prefix plus DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras.
 * A CANCEL intent for an address stops its download, or drops it while it waits.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.galrivio.idresabkrquran";
    static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PACKAGE + ".FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";

    /** Addresses whose download was cancelled; written on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel marks the address at once, even while the worker is busy with it, because this
        // runs before the intent waits in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) cancelled.add(uri);
        } else if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A new request clears any earlier cancel of the same address, so it is not dropped as
            // soon as its turn comes.
            if (uri != null) cancelled.remove(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are queued like requests too, and do nothing when their turn comes.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (uri == null || path == null) {
            report("ERROR", intent, getString(R.string.error_unable_to_start_download));
            return;
        }
        // The address was cancelled while its request waited, so nothing is fetched.
        if (cancelled.remove(uri)) {
            report("CANCELLED", intent, null);
            return;
        }
        File target = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PACKAGE + ".extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 counts as an error, and the address goes into the message.
                report("ERROR", intent, "HTTP " + code + " " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && refused != null) {
                for (String type : refused)
                    if (mimeType.toLowerCase().startsWith(type)) {
                        report("ERROR", intent, "Unacceptable type " + mimeType + " " + uri);
                        return;
                    }
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLength();
            report("DOWNLOADING", intent, null);
            File parent = target.getParentFile();
            // mkdirs() returns quietly when the folders exist or cannot be made; in the latter
            // case the FileOutputStream throws an IOException.
            if (parent != null) parent.mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancels are checked once per read of up to 16 KiB; the partial file is
                    // closed and then removed.
                    if (cancelled.remove(uri)) {
                        out.close();
                        target.delete();
                        report("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is reported at once and later
                    // ones at most every 500 ms.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        reportProgress(intent, done, total);
                    }
                }
            }
            // With an unknown length, the final total is the number of bytes read, so the progress
            // ends full.
            reportProgress(intent, done, total > 0 ? total : done);
            report("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // A failed download leaves no partial file; the message falls back to the address when
            // the exception has none.
            target.delete();
            report("ERROR", intent, e.getMessage() != null ? e.getMessage() : uri);
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or type.
            if (connection != null) connection.disconnect();
        }
    }

    private void reportProgress(Intent request, long done, long total) {
        Intent intent = broadcast("PROGRESS", request);
        intent.putExtra(PACKAGE + ".extra.PROGRESS_BYTES", done);
        intent.putExtra(PACKAGE + ".extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void report(String what, Intent request, String errorMessage) {
        Intent intent = broadcast(what, request);
        if (errorMessage != null) intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the action from the prefix and the event name, carrying over every extra of the
     * request.
     */
    private static Intent broadcast(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }
}
