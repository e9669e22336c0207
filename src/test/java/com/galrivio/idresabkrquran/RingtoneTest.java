/*
 * Tests the flow from a track's context menu on the Audio133442 screen to SetRingtoneService,
 * which copies the track to shared storage and makes it the default sound of one type. TYPES and
 * DIRECTORIES are parallel arrays: entry i pairs a RingtoneManager type with the directory its
 * copy must land in, and context-menu group i+1 chooses it. The screen only starts the service, so
 * the tests take the started intent from the shadow activity and run it synchronously. They then
 * check the default URI, the media row, the copied bytes and the local broadcasts. The refusal
 * test checks that declining write settings or storage permission starts no service and sets no
 * default.
 */
package com.galrivio.idresabkrquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.galrivio.idresabkrquran.SetRingtoneService.";
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each run sends one broadcast, so in the success test index i matches loop iteration i.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: mounted shared storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Includes the default category so that broadcasts carrying it still match the filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sets the write-settings app-op for this app's uid and package; MODE_ERRORED stands for a
     * refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Audio133442 startScreen() {
        Host.bindServices();
        return Robolectric.buildActivity(Audio133442.class).setup().get();
    }

    /** Chooses a context menu item (group 1 ringtone, 2 notification, 3 alarm) of the track. */
    private static void choose(Audio133442 activity, int group, int track) {
        // The item id is the track index, and the group set next chooses the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs whatever the choice posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run(Intent intent) {
        // onHandleIntent runs on the test thread, and idling afterwards delivers the broadcast it
        // sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSoundItemSetsTheCopiedTrackAsTheDefaultSoundOfItsType() throws Exception {
        // Both grants are in place before the screen starts, so choosing a sound type opens no
        // request dialog.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio133442 activity = startScreen();
        // Drops the services started during setup, so getNextStartedService returns the one
        // started by the menu choice.
        shadowOf(activity).clearStartedServices();
        byte[] asset;
        // Track 0's copy must match these packaged asset bytes exactly.
        try (InputStream in = app.getAssets().open("silence.mp3")) {
            asset = ByteStreams.toByteArray(in);
        }

        for (int i = 0; i < TYPES.length; i++) {
            choose(activity, i + 1, 0);
            Intent intent = shadowOf(activity).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            run(intent);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The DATA column's parent directory must be the shared-storage directory for this
                // type.
                assertEquals(new File(Environment.getExternalStorageDirectory(), DIRECTORIES[i]),
                        new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).getParentFile());
            }
            // The bytes read back through the default URI must equal the asset's bytes.
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(asset, ByteStreams.toByteArray(in));
            }
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i).getAction());
            assertEquals(TYPES[i], broadcasts.get(i).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void refusedWriteSettingsOrStorageLeaveTheSoundsUnset() {
        // Both refused up front, so each choice below has to go through a request first.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio133442 activity = startScreen();
        ShadowActivity screen = shadowOf(activity);
        screen.clearStartedServices();

        // Ringtone: the write settings request is declined.
        choose(activity, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining starts no activity at all, not even the settings screen.
        assertNull(screen.getNextStartedActivity());

        // Notification sound: write settings are granted on the settings screen, storage is refused.
        choose(activity, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The app-op is granted before the result arrives, as it would be after the user allowed
        // it on the settings screen.
        allowWriteSettings(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // After the storage denial no service has been started, and no type has a default sound.
        assertNull(screen.getNextStartedService());
        for (int type : TYPES) assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void aTrackThatCannotBeFetchedBroadcastsError() throws Exception {
        // Every path gets a 404 with no body, since the length -1 means no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = new AudioItem(AudioItem.TrackType.REMOTE,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/gone.mp3", "Gone", "");
            // The intent is built by hand with the extras the service reads, so no screen is
            // needed.
            run(new Intent(app, SetRingtoneService.class)
                    .putExtra(PREFIX + "AUDIO_ITEM", item)
                    .putExtra(PREFIX + "AUDIO_FOLDER", "")
                    .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally frees the port even when the run throws.
            server.stop(0);
        }

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The error message names the file that could not be fetched.
        assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("gone.mp3"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
