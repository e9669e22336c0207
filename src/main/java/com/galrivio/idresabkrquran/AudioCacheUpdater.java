/*
 * Records one downloaded audio file in a saved cache map. The service loads the map named by the
 * request, marks the key as downloaded at the given path, saves the map again, and reports SAVED,
 * CANCELLED or ERROR through local broadcasts. onStartCommand runs on the main thread and can
 * cancel through the shared cancelSignal field. onHandleIntent works through queued requests on
 * the worker thread, and onDestroy cancels whatever load or save is still running.
 */
package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the signal for the load or save now running, or null between steps; volatile because
	 * the main thread cancels it while the worker thread runs.
	 */
	private volatile CacheTask cancelSignal;
	/**
	 * Set when onStartCommand calls startForeground on API 26+, and cleared wherever
	 * stopForeground is called.
	 */
	private boolean foreground;
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	private void sendCancelledBroadcast(Intent intent)
	{
		Intent updatedIntent = new Intent();
		updatedIntent.setAction("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.CANCELLED");
		updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) updatedIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(updatedIntent);
	}

	private void sendErrorBroadcast(Intent intent)
	{
		Intent updatedIntent = new Intent();
		updatedIntent.setAction("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.ERROR");
		updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied only when present, so a listener sees the same filename and key as the
		// failed request.
		if (intent != null && intent.getExtras() != null) updatedIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(updatedIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26, the same level at which onStartCommand enters the
		// foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here stops a load or save still running on the worker, for example after a
		// CANCEL request calls stopSelf.
		if (cancelSignal != null)
		{
			cancelSignal.cancel();
			cancelSignal = null;
		}

		// stop being foreground
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// The labelled block lets each failure branch jump straight to the foreground teardown at
		// the end instead of returning.
		handle:
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.galrivio.idresabkrquran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) 
			{
				String filename = intent.getStringExtra("com.galrivio.idresabkrquran.extra.AUDIO_CACHE_FILENAME");
				// Each of the three required extras must be non-null and non-empty; the first bad
				// one sends ERROR and skips the rest.
				if (filename == null || filename.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handle;
				}
				
				String key = intent.getStringExtra("com.galrivio.idresabkrquran.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handle;
				}
				
				String path = intent.getStringExtra("com.galrivio.idresabkrquran.extra.PATH");
				if (path == null || path.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handle;
				}

				// Starts empty; if no saved file exists the FileNotFoundException branch leaves it
				// empty, so the save writes a map holding just this key.
				AudioCacheMap cacheMap = new AudioCacheMap();
				
				// -- load the existing cache map
				CacheTask signal = cancelSignal = new CancelSignal();
				// The signal is held in a field so a CANCEL arriving through onStartCommand on the
				// main thread can reach the running load; onDestroy may null the field meanwhile,
				// so the worker reads its own reference.
				try
				{
					cacheMap.load(this, filename, signal);
					// A cancel during loading ends the request before the map is changed or
					// written.
					if (signal.isCancelled())
					{
						sendCancelledBroadcast(intent);
						cancelSignal = null;
						break handle;
					}
					cancelSignal = null;
				} catch (FileNotFoundException e)
				{
					// do nothing - no cache map has been saved yet
				} catch (IOException e)
				{
					e.printStackTrace();
					sendErrorBroadcast(intent);
					cancelSignal = null;
					break handle;
				}

				// -- update our cache map
				cacheMap.setPath(key, path);
				cacheMap.setDownloaded(key, true);
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

				// -- save our new cache map
				if (filename != null && filename.length() > 0)
				{
					// A new signal guards the save, so a CANCEL while writing is reported as
					// CANCELLED instead of SAVED.
					signal = cancelSignal = new CancelSignal();
					try
					{
						cacheMap.save(this, filename, signal);
						if (signal.isCancelled())
						{
							sendCancelledBroadcast(intent);
							break handle;
						}
						cancelSignal = null;
					} catch (IOException e)
					{
						e.printStackTrace();
						sendErrorBroadcast(intent);
						break handle;
					}
				} else
				{
					sendErrorBroadcast(intent);
					break handle;
				}

				// -- notify the world that we saved
				Intent updatedIntent = new Intent();
				updatedIntent.setAction("com.galrivio.idresabkrquran.AudioCacheUpdater.broadcast.SAVED");
				updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The SAVED broadcast carries the request's extras so a listener can match it to
				// the filename and key it sent.
				if (intent != null) updatedIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(updatedIntent);
			} else if ("com.galrivio.idresabkrquran.AudioCacheUpdater.action.CANCEL".equals(action)) 
			{
			}
		}

		// -- stop being foreground
        if (foreground)
		{
			// Runs after every request, including errors and cancels, so the notification posted
			// in onStartCommand is removed once the work ends.
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// handle starting sequence for API 26+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false) // we don't need 'when' here
						.build();
				// Each start on API 26+, CANCEL included, posts the notification and enters the
				// foreground before anything else.
				foreground = true;
				startForeground(notificationId, notification);
			}

			// handle the cancel if requested
			final String action = intent.getAction();
			if (action != null && action.equals("com.galrivio.idresabkrquran.AudioCacheUpdater.action.CANCEL"))
			{
				// cancelSignal is null between steps and between requests, so a CANCEL then only
				// stops the service.
				if (cancelSignal != null)
				{
					cancelSignal.cancel();
				}

				// stop being foreground
				stopForeground(true);
				foreground = false;
				// stopSelf leads to onDestroy, which cancels any signal again and skips
				// stopForeground because foreground is now false.
				this.stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
