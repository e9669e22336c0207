/*
 * Shows a podcast episode list with player controls and keeps both in step with a bound
 * AudioService, which plays tracks, and a bound AudioCacheService, which downloads them and
 * records their state. The playlist is built straight from resource arrays, or comes from
 * Podcast21012_PlaylistManager, which loads or expands it into a JSON file and announces the
 * result through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves state, cancels the background
 * CacheSyncTask, unbinds and unregisters. Between those calls the service fields can be null, so
 * every path that uses a service must check them. The per-episode context menu stores an action
 * code in each entry's group id and the track position in its item id, and onContextItemSelected
 * dispatches on them; track metadata is fetched behind a progress dialog and then shown in a
 * separate info dialog.
 */
package com.galrivio.idresabkrquran;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the listener for the control buttons, episode selection, the context menu
 * and the adapter's item clicks. All state lives in instance fields that the UI thread, the two
 * service connections, the receivers and CacheSyncTask share.
 */
public class Podcast21012 extends AndromoActivity
		implements View.OnClickListener, EpisodeListeners.EpisodeListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
	/**
	 * Gates the Download and Download-and-play entries in onCreateEpisodeContextMenu; because it
	 * is static, every instance sees the same value.
	 */
	private static boolean downloadActionsEnabled = false;

	/**
	 * Static, so one NavigationChecker serves isParentReachable for every instance.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * The last status message shown in the title view; it is saved under StatusText, and onCreate
	 * shows it again after a restart.
	 */
	private String statusText;

	/**
	 * Builds the analytics event name: "Podcast" lower-cased plus "_event" gives "podcast_event".
	 */
	private static String getEventName() {
		String audioBroadCastType = "Podcast";

		return audioBroadCastType.toLowerCase() + "_event";
	}

	/**
	 * Builds the AudioService PLAY intent that createPlayPendingIntent wraps. The track index and
	 * player type are always set. The playlist id is added only for a non-null playlist, and the
	 * title only when it is non-empty, so a service reading the title extra must expect it to be
	 * absent.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent audioIntent = new Intent("com.galrivio.idresabkrquran.audio.action.PLAY", null, context, AudioService.class);

		// Add the intent extras that control playback
		audioIntent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
		audioIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			audioIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_ID", playlist.id);
		}
		audioIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_MANAGER_PREFIX", Podcast21012_PlaylistManager.getActionPrefix());

		// Add intent extras used to populate notification
		if (trackTitle != null && !trackTitle.isEmpty()) {
			audioIntent.putExtra("com.galrivio.idresabkrquran.extra.TITLE", trackTitle);
		}

		// Lets AudioService load the playlist itself
		Intent playlistLoadIntent = Podcast21012_PlaylistManager.createLoadIntent(context, "Podcast21012_playlist.json");
		// A fresh request code keeps this PendingIntent distinct. PendingIntents are matched
		// without their extras, so a repeated code without FLAG_UPDATE_CURRENT would return an
		// earlier PendingIntent for the same service intent, with its old extras.
		audioIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

		return audioIntent;
	}

	/**
	 * Wraps buildPlayIntent in an immutable service PendingIntent under the caller's request code.
	 * onContextItemSelected passes a fresh code from RequestCodeGenerator, so pending plays for
	 * two different tracks stay separate objects instead of one replacing the other's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Root view of the track-info dialog (id 2); onCreateDialog sets it, and onPrepareDialog and
	 * onSaveInstanceState read it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of that dialog's ScrollView; it is saved while the dialog shows and applied
	 * again by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog; showTrackInfo fills these fields, and they survive restarts
	 * through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched behind the progress dialog (id 3). A non-null value
	 * means a fetch is pending; it is saved as GettingTrackInfo so onCreate can pick it up again.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata loader; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Last stream URI that returned bad HTML. It is volatile because the loader's onBadHtml
	 * callback writes it while onPrepareDialog reads it on the UI thread.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist comes from the manager rather than straight from resources. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and the audio service exist; refreshAdapter or
	 * onServiceConnected consumes it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item. It is null until the options menu is built, and stays null when
	 * refreshNeeded is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner requested before refreshMenuItem existed; onCreateOptionsMenu starts the
	 * spinner once the item is there.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog (id 2) is open. onCreate restores it, and the dialog's OK
	 * and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds share text for one item. It takes the title, then whichever of album, artist and
	 * formatted publish date exist in brackets, then the item's URI, and formats all of it into
	 * the listening_to string. For example, title "Ep 4" with no album, artist "Host" and a date
	 * gives "Ep 4 (Host, <date>) <uri>". An item with no title contributes only its URI; an item
	 * with neither, or a null item, contributes an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.pubDate;
				boolean albumFound = album != null && album.length() > 0;
				boolean artistFound = artist != null && artist.length() > 0;
				boolean dateFound = date != null && date.length() > 0;
				// Brackets are opened only when at least one detail exists, so a bare title never
				// gets an empty "()" after it.
				if (albumFound || artistFound || dateFound) {
					String details = title + " (";
					if (albumFound) {
						details += album;
						if (artistFound) {
							details += ", " + artist;
						}
						if (dateFound) {
							Date d = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (artistFound) {
						details += artist;
						if (dateFound) {
							Date d = DateParser.parse(date);
							details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (dateFound) {
						Date d = DateParser.parse(date);
						details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title = details + ")";
				}
				trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * A ringtone request waiting for a permission or settings result; -1 in both fields means
	 * none. The type uses this class's codes 1 to 3, not RingtoneManager constants.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Carries a ringtone request through the storage permission check. The type 1, 2 or 3 doubles
	 * as the permission request code, which lets onRequestPermissionsResult map it back to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. If the permission is already granted, the
	 * track is set at once and the pending values are cleared. Otherwise they stay stored until
	 * the dialog or the permission result clears them.
	 */
	private void setRingtoneAfterPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user has denied the permission before, an explanation dialog comes first. OK
			// then requests the permission, while Cancel or dismissing the dialog drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission. The result will be received in onRequestPermissionsResult
								ActivityCompat.requestPermissions(Podcast21012.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type chosen in setRingtoneAfterPermission, and
		// pendingTrackIndex supplies the track. Whatever the code and whether or not permission
		// was granted, the pending request is cleared at the end.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load Podcast21012_playlist.json with a maximum age in
	 * milliseconds; the receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
	 * follows. onRestart passes one day, and onCreate passes one day or 0.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent load = new Intent("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.action.LOAD", null, Podcast21012.this, Podcast21012_PlaylistManager.class);
		load.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", "Podcast21012_playlist.json");
		load.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * The playlist shown in the list. It is replaced when the manager broadcasts a new one, or by
	 * the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * The bound service instance. It is null until onServiceConnected and again after onDestroy,
	 * so every use checks it first.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Set as soon as bindService is issued, so a second onStart does not bind again before the
	 * connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean audioBindRequested = false;
	private AudioServiceReceiver audioReceiver;

	/**
	 * When the audio service connects, it receives this screen's playlist if it has none. If it
	 * already holds the same playlist, the activity adopts the service's instance instead, so list
	 * and player share one index and one state. A different playlist already in the service is
	 * left alone. After that the cache is synced again and any pending autoplay runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			Podcast21012.this.audioService = (AudioService) binder.serviceReference.get();
			Podcast21012.this.audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// Each connection starts a fresh CacheSyncTask, so cache states match what the
				// service now plays.
				cacheSyncTask = Podcast21012.this.new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit AutoPlayTrack index from the launch intent takes precedence over the
				// generic autoplay of track 0. Both are cleared here, so each runs only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (Podcast21012.this.autoPlayPending) {
					playTrackAt(0);
					Podcast21012.this.autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Podcast21012.this.audioBound = false;
		}
	};

	/**
	 * Plays the track at index through the service. It marks the track current, hands the playlist
	 * to the service and sends a play intent. When the cache holds a saved position for the URI,
	 * SEEK_TO resumes from there; a negative value means no saved position. Nothing happens when
	 * the adapter has no item at index or the service is unbound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index); // Set the current index so we know which item was selected
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);

			Intent play = new Intent(audioService.getPlayAction(), null, Podcast21012.this, audioService.getClass());
			play.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					play.putExtra("com.galrivio.idresabkrquran.extra.SEEK_TO", seekTo);
				}
			}
			startService(play);
			// Cleared so that showStatusText looks the title view up again.
			titleView = null;
			// Also binds here when a play starts before the connection has arrived.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The bound cache service. It is null before the connection and after onStop, and
	 * CacheSyncTask reads it once per run.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The latest sync task. Each new start replaces this reference, and onStop cancels the task it
	 * holds.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * On connect, the cache service is pointed at the shared audio_cache.dat and merges this
	 * screen's Podcast21012_cache.dat. The audio service is told its playlist changed if it plays
	 * this one, and the adapter gets the cache so it can show download state. Finally a sync task
	 * reconciles the cache with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile("Podcast21012_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlaylistChanged(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl(cacheService);
			}

			cacheSyncTask = Podcast21012.this.new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setCacheControl(null);
			}
		}
	};

	// Toggles the current time text on and off
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position, then posts itself again after 1000
	 * ms while the service is playing. It stops by itself once playback stops or the seek bar is
	 * cleared.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(FormatUtils.formatTime(position));
					} else {
						// MediaPlayer has not been initialized
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast21012.this.seekUpdater, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrivio.idresabkrquran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the field with
	 * the manager's current playlist, gets repeat OFF and the configured shuffle mode, and is
	 * synced to the audio service and redrawn; only a loaded one is saved back. NOT_LOADED starts
	 * an expansion from resources, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean preservePlayStatus;
			Playlist.RepeatMode repeat;
			Playlist.ShuffleMode shuffle;
			Playlist currentPlaylist;

			if ("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the field changes. It is true when the service has no playlist
				// or holds the one about to be replaced, which allows the service to take the new
				// instance.
				preservePlayStatus = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeat = Playlist.RepeatMode.OFF;
				shuffle = getPlayOrder();

				currentPlaylist = Podcast21012_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (preservePlayStatus) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading fails, the playlist is rebuilt by expanding it from the resource
				// arrays instead.
				refreshPlaylist();
			} else if ("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				preservePlayStatus = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeat = Playlist.RepeatMode.OFF;
				shuffle = getPlayOrder();

				currentPlaylist = Podcast21012_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (preservePlayStatus) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for any name that is not a
					// PlaylistStatus constant.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the receiver calls this method, the playlist field already refers to newPlaylist.
		// If the service holds an unrelated playlist, the method returns before setPlaylist, and
		// that playback continues untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the playing track's position in the new list. It uses the service's
					// own index if that still points at the playing item, otherwise searches by
					// item and then by URI. For example, if the reloaded list moved the playing
					// episode from 3 to 5, indexOf returns 5. If the item is found nowhere the
					// result is -1, and that index is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into the playlist because
				// onCreateEpisodeContextMenu reads playlist.state to pick the menu entries.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Turns cache broadcasts into list redraws and toasts. LOADED for either cache file this
	 * screen uses starts a new sync task, because the cache contents were replaced. DELETED warns
	 * only when the URI belongs to this playlist, and ERROR shows the service's message when it is
	 * non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.idresabkrquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrivio.idresabkrquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fileUri);
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOfUri(fileUri) != -1) {
					// A file of this playlist was deleted. Tell the user.
					Toast.makeText(Podcast21012.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21012_cache.dat")) {
						cacheSyncTask = Podcast21012.this.new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast21012.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * A background pass that makes cache records agree with the disk and with playback. For each
	 * playlist item that has a cache record, it clears a downloaded flag when the file is gone or
	 * caching is not allowed. It also sets the flag on a DOWNLOADED record whose file exists,
	 * starts queued downloads when downloading is allowed, and marks stale PLAYING or STREAMING
	 * records STOPPED. It returns true when anything changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Read once: onStop and onDestroy clear these fields on the UI thread while this runs.
			final AudioCacheService cacheService = Podcast21012.this.cacheService;
			final AudioService audioService = Podcast21012.this.audioService;
			boolean notify = false;
			if (Podcast21012.this.playlist != null && cacheService != null) {
				boolean cachingAllowed = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				if (audioService != null) {
					// When the service plays another playlist, nowPlaying is AudioItem.empty() and
					// isNowPlayingList is false. Every PLAYING or STREAMING record in this list
					// then counts as stale and is set to STOPPED.
					boolean isNowPlayingList = Podcast21012.this.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = isNowPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = Podcast21012.this.playlist.size();
					// isCancelled is checked on every iteration, so cancel(true) from onStop ends
					// the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = Podcast21012.this.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;

							boolean isActiveTrack = item.isSameItem(nowPlaying);
							if (cacheService.isInCache(fileUri)) {
								CacheItem cacheItem = cacheService.getItem(fileUri);
								// For example, a record flagged as downloaded whose file was
								// removed has its flag cleared and sets notify, so onPostExecute
								// redraws the list.
								if (cacheItem.downloaded) { // Flagged(downloaded)
									// Item still flagged as downloaded. Check if file exists.
									if (!cachingAllowed || (cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
										// File doesn't exist, so let the service unflag so file can be downloaded again
										cacheService.setDownloadedFlag(fileUri, false);
										notify = true;
									}
								} else {    // Not flagged, but might be downloaded
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Found a CacheItem with status DOWNLOADED. Verify the file exists.
										if (!cachingAllowed || (cacheService == null
												|| cacheItem.fileName == null
												|| cacheItem.fileName.length() <= 0
												|| !new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
											// File doesn't exist, so set the file back to NONE so it can be downloaded again
											cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
										} else {	// Status is DOWNLOADED, but isn't flagged. So update the cache to set it.
											cacheService.setDownloadedFlag(fileUri, true);
										}
										notify = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start here only for downloadable items that are
								// not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isNowPlayingList || !isActiveTrack)) {
									// Status is PLAYING or STREAMING, but the track isn't the current item. Change status to STOPPED.
									cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}

							// The active track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state it keeps the
							// status set above.
							if (isNowPlayingList && isActiveTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
									}
									notify = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only disk consistency is checked, and playback
					// states are left as they are.
					int trackCount = Podcast21012.this.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = Podcast21012.this.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;

							if (cacheService.isInCache(fileUri)) {
								CacheItem cacheItem = cacheService.getItem(fileUri);
								if (cacheItem.downloaded) {
									// Found a CacheItem that's been flagged as downloaded. Check that the file exists.
									if (!cachingAllowed || (cacheService == null
											|| cacheItem.fileName == null
											|| cacheItem.fileName.length() <= 0
											|| !new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
										// File doesn't exist, so let the service unflag so file can be downloaded again
										cacheService.setDownloadedFlag(fileUri, false);
										notify = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Found a CacheItem with status DOWNLOADED. Verify the file exists.
										if (!cachingAllowed || (cacheService == null
												|| cacheItem.fileName == null
												|| cacheItem.fileName.length() <= 0
												|| !new File(cacheService.getFilePath(cacheItem.fileName)).exists())) {
											// File doesn't exist, so set the file back to NONE so it can be downloaded again
											cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
										} else {	// Status is DOWNLOADED, but isn't flagged. So update the cache to set it.
											cacheService.setDownloadedFlag(fileUri, true);
										}
										notify = true;
									}
								}
							}
						}
					}
				}
			} else if (Podcast21012.this.playlist != null && cacheService == null) {
			}
			return notify;
		}

		@Override
		protected void onPostExecute(Object obj) {
			// The result is the Boolean from doInBackground. A cancelled task or a missing list
			// view skips the redraw.
			Boolean result = (Boolean) obj;
			if (!isCancelled() && result && Podcast21012.this.playlistView != null) {
				RecyclerView.Adapter adapter = Podcast21012.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private AudioCacheControl cacheSource;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcast;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	/**
	 * -1 means no color has been chosen yet. onCreate fills in the theme default, and the share
	 * fallback uses this value to get a display name.
	 */
	int themeColor = -1;
	/**
	 * The default play mode, read again from PodcastPreferences in every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * A single reused toast, so repeated repeat-mode taps replace its text instead of queueing new
	 * messages.
	 */
	private Toast toast = null;
	private int tintColor = 0xDFFFFFFF;
	private int backgroundColor = 0xDFFFFFFF;

	/**
	 * Feature switches that onContextItemSelected checks before the ringtone, notification, alarm
	 * and share actions. shareVisible decides whether the toolbar share item stays in the menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * The phase of blinkTask: whether its next run shows or hides the current time.
	 */
	private boolean timeTextVisible = false;

	/**
	 * Main-thread handler that defers dialog removal and runs showTrackInfo's UI work.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is cleared once
	 * the track has been played.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onEpisodeSelected(int position) {
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast21012_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads this same playlist instance through the manager instead of
		// reloading it. CLEAR_TOP brings back an episode screen already in the task rather than
		// stacking another. A negative position means no row.
		Podcast21012_PlaylistManager.setCurrentPlaylist(playlist); // Keep using same playlist
		ActivityHelper.launch(this, new ActivityStarter(this, intent));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21012_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet.
	 * If access was granted and a request is pending, the flow continues into the storage
	 * permission check; otherwise the pending request is dropped. The base class still receives
	 * every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Handles the player buttons registered in onCreate. Play, pause and stop reach the
		// service only when it is bound; otherwise the click falls through and has no effect.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				playIntent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				return;
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
				return;
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next are sent as service actions.
			// Otherwise only the local cursor moves and the list is redrawn, so nothing starts
			// playing.
			if (isPlayingPlaylist()) {
				Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev);
				return;
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next);
				return;
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
			return;
		}
		// Each tap moves the repeat mode one step round a cycle, OFF to ONE_TRACK to ALL_TRACKS
		// and back to OFF, with a toast naming the new mode. With no playlist the cycle starts
		// from OFF.
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position, set as the second argument of contextMenu.add in
		// onCreateEpisodeContextMenu. The group id selects the action.
		int menuItemIndex = item.getItemId();
		// An item id of -1 carries no position, so such items go straight to the base class.
		if (menuItemIndex != -1) {
			int group = item.getGroupId();
			// Group 6 shows track info: the item is stored in pendingItem and the progress dialog
			// (id 3) opens. That dialog's onPrepareDialog starts the metadata fetch.
			if (group == 6) {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			switch (group) {
				// Groups 1 to 3 set the ringtone, notification sound and alarm sound. Without
				// system write-settings access the user is first sent to grant it, and the request
				// then resumes from onActivityResult.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(1, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(1, menuItemIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(2, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(2, menuItemIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(3, menuItemIndex);
						} else {
							requestWriteSettingsThenSet(3, menuItemIndex);
						}
					}
					break;
				// Share sends the item's now-playing text as plain text; an empty text falls back
				// to the app's display name.
				case 4:
					if (shareAllowed) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this play PendingIntent separate from
							// earlier ones. If the cache service is bound, the download starts
							// directly; otherwise the service is started with the DOWNLOAD action,
							// carrying the URI, the autoplay flag and the same intent as extras.
							int requestCode = RequestCodeGenerator.next();
							PendingIntent playIntent = createPlayPendingIntent(this, playlist, menuItemIndex, audioItem.title, requestCode);
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									Intent download = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", true);
									download.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT", playIntent);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent download = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false);
								startService(download);
							} else {
								cacheService.download(audioItem.uri, false);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Codes 14 (stream) and 15 (play) both go through playTrackAt, which resumes from
				// any position saved in the cache.
				case 14:
				case 15:
					playTrackAt(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; for any other row they do nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
							audioService.playerType = 2;
							audioService.setPlaylistChanged(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							}
							rewound = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							// Without a bound cache, the delete is sent as a DELETE service intent
							// carrying the URI.
							if (cacheService == null) {
								Intent delete = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
								startService(delete);
							} else {
								cacheService.deleteDownloaded(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is fetched here because onStart registers every receiver
		// through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21012_activity_title);
		// The player controls go into the music_controls stub, as on Audio133442.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		musicControlsStub.setLayoutResource(R.layout.music_controls);
		musicControlsStub.setInflatedId(View.NO_ID);
		musicControlsStub.inflate();
		// The controls exist only after the stub is inflated, so their listeners are attached
		// right after inflate.
		for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
			findViewById(id).setOnClickListener(this);
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeUtils.getDefaultColor(this);
		}
		boolean doUpdate = false;
		// Restores dialog, fetch and spinner state from an earlier instance. A saved pendingItem
		// means a metadata fetch was interrupted; doUpdate carries that fact into the playlist
		// load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				doUpdate = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack selects a track to play once the playlist and the service are both
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading, this instance waits for its broadcast instead of
		// starting another load. Expandability is computed only on a fresh start, because after a
		// restart it was restored from the bundle.
		if (Podcast21012_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21012_track_types, R.array.Podcast21012_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion already in progress shows the refresh spinner; if the menu does not
			// exist yet, refreshSpinning defers it.
			if (Podcast21012_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21012_track_types, R.array.Podcast21012_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is one day. It drops to 0, forcing a reload, when the track-info
				// dialog or a pending metadata request is being restored.
				loadPlaylistIfStale(!showingTrackInfo && !doUpdate ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under a fixed id, with no round trip through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast21012/podcast_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast21012_track_files, R.array.Podcast21012_track_titles, R.array.Podcast21012_track_descriptions, R.array.Podcast21012_track_types);
				resourceBuilder.type = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClass = "com.galrivio.idresabkrquran.Podcast21012_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in a view kept in trackInfoView, and dialog 3 is the
		// indeterminate progress dialog shown while metadata loads. Cancelling dialog 3 cancels
		// the loader and removes the dialog, so the next showDialog(3) builds a new one.
		Dialog dlg;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dlg = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When shareVisible is false, the share item is removed from the menu.
		if (shareVisible) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for an expandable playlist, and a spinner requested before
		// the menu existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running metadata loader is cancelled and the pending fetch forgotten before the
		// activity is destroyed.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else {
			if (itemId == R.id.share) {
				// The share text prefers the service's current title and URI: a title "Episode 4"
				// gives the listening_to text for it, a space, then the URI. A title equal to the
				// no_track string is skipped. With no track in the service the text comes from the
				// playlist's current item, and with neither it falls back to the app's display
				// name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText = shareText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String nowPlayingText = shareText;
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				return true;
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if (itemId == R.id.repeat_mode_off) {
				// The repeat menu entries set the mode without a toast (a null message). Without a
				// playlist, they are left to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			} else if (itemId == R.id.repeat_mode_single) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			} else if (itemId == R.id.repeat_mode_all) {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			} else if (itemId == R.id.shuffle_mode_off) {
				Playlist.ShuffleMode mode1 = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
			} else if (itemId == R.id.shuffle_mode_on) {
				Playlist.ShuffleMode mode2 = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
			} else if (itemId == R.id.goto_current_track) {
				// Opens the episode screen on the current track only when the service is playing
				// this playlist; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean isNowPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isNowPlayingList && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast21012_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast21012_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else if (itemId == R.id.refresh) {
				// The scroll position is saved first, because refreshAdapter calls
				// restoreScrollPosition when the expanded playlist arrives.
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			} else {
				handled = false;
			}
		}
		// Items not handled here go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause, so refreshAdapter can scroll back
		// to it.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		// Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the view.
		// Each of artist, album, year, stream statistics and description shows its heading,
		// divider and text only when non-empty, and is set to GONE otherwise.
		if (id == 2) {
			// Nothing is filled in unless the dialog is meant to be showing and its view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
			View lineArtist = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelArtist != null) {
					labelArtist.setVisibility(View.VISIBLE);
				}
				if (lineArtist != null) {
					lineArtist.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelArtist != null) {
					labelArtist.setVisibility(View.GONE);
				}
				if (lineArtist != null) {
					lineArtist.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
			View lineAlbum = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelAlbum != null) {
					labelAlbum.setVisibility(View.VISIBLE);
				}
				if (lineAlbum != null) {
					lineAlbum.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelAlbum != null) {
					labelAlbum.setVisibility(View.GONE);
				}
				if (lineAlbum != null) {
					lineAlbum.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View labelYear = trackInfoView.findViewById(R.id.year_heading);
			View lineYear = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelYear != null) {
					labelYear.setVisibility(View.VISIBLE);
				}
				if (lineYear != null) {
					lineYear.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelYear != null) {
					labelYear.setVisibility(View.GONE);
				}
				if (lineYear != null) {
					lineYear.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
			View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelShoutcast != null) {
					labelShoutcast.setVisibility(View.VISIBLE);
				}
				if (lineShoutcast != null) {
					lineShoutcast.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelShoutcast != null) {
					labelShoutcast.setVisibility(View.GONE);
				}
				if (lineShoutcast != null) {
					lineShoutcast.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}
			View labelDescription = trackInfoView.findViewById(R.id.description_heading);
			View lineDescription = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelDescription != null) {
					labelDescription.setVisibility(View.VISIBLE);
				}
				if (lineDescription != null) {
					lineDescription.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// The scroll is posted so that it runs after the description text is laid out.
					// trackInfoScrollY is 0 for a fresh dialog and the saved offset after a
					// restart.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (labelDescription != null) {
					labelDescription.setVisibility(View.GONE);
				}
				if (lineDescription != null) {
					lineDescription.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the metadata fetch for pendingItem. Live streams go through
			// Downloads, unless their URI is the last one that returned bad HTML; in that case the
			// info dialog is filled at once with an empty result. Other items read asset metadata
			// or stream metadata, and results reach showTrackInfo, which removes this dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// lastBadUrl holds the last URI that returned bad HTML, so only that one URI
					// is skipped.
					if (isNewBadHtml(item.uri)) { // Not yet found to return bad HTML
						pendingItem = item;
						TrackInfoLoader.OnMetadataListener metadataListener =
								new TrackInfoLoader.OnMetadataListener() {
									@Override
									public void onMetadata(CacheResult[] metadata) {
										showTrackInfo(item, metadata != null && metadata.length > 0 ? metadata[0] : null);
									}

									@Override
									public void onBadHtml(String currentUri, String html) {
										if (isNewBadHtml(currentUri)) {
											lastBadUrl = currentUri;
										}
									}
								};
						Downloads downloads = new Downloads(metadataListener);
						trackInfoTask = downloads;
						downloads.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, CacheResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoLoader.OnMetadataListener metadataListener =
							new TrackInfoLoader.OnMetadataListener() {
								@Override
								public void onMetadata(CacheResult[] metadata) {
									showTrackInfo(item, metadata != null && metadata.length > 0 ? metadata[0] : null);
								}

								@Override
								public void onBadHtml(String currentUri, String html) {
									if (isNewBadHtml(currentUri)) {
										lastBadUrl = currentUri;
									}
								}
							};
					if (item.isLocal()) {
						AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Local assets live under the playlist folder when one is set: folder
							// "media" with uri "a.mp3" opens "media/a.mp3", and no folder opens
							// "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and the
							// progress dialog removed; the removal is posted so it runs after the
							// current showDialog call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the dialog is removed and an
				// error toast is shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Podcast21012.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track entry is visible only while the service holds this playlist and
		// the playlist has a current index, the same check that onOptionsItemSelected makes.
		MenuItem navItem = menu.findItem(R.id.goto_current_track);
		if (navItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isNowPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isNowPlayingList && currentTrack != -1) {
					enabled = true;
				}
			}
			navItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int contextPos) {
		// Builds the menu for one row: each entry's group id is its action code for
		// onContextItemSelected, and its item id is contextPos. The entries depend on cache state,
		// so without a bound cache service only Share can appear.
		if (playlist != null && playlist.isValidIndex(contextPos)) {
			AudioItem audioItem = playlist.getItem(contextPos);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// This branch covers remote, downloadable items that are not yet downloaded. For
				// example, with status NONE, download actions disabled and the row not current, it
				// offers Stream, then Rewind if a saved position exists, then Share if sharing is
				// allowed.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !cacheService.isDownloaded(audioItem.uri)) {
					if (downloadActionsEnabled) {
						CacheItem.CacheState cacheState = cacheService.getStatus(audioItem.uri);
						boolean canDownload = cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							// Download-and-play is left out while the item is streaming, but plain
							// Download is still offered.
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(11, contextPos, 0, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, contextPos, 0, R.string.audio_context_menu_download);
						}
					}
					boolean downloading = cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						contextMenu.add(13, contextPos, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						contextMenu.add(14, contextPos, 0, R.string.audio_context_menu_stream);
					}
					boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(contextPos);
					if (currentTrack && audioService.isPlaying()) {
						contextMenu.add(16, contextPos, 0, R.string.audio_context_menu_pause);
					}
					// For the current track, Stop appears while playing or paused, and Rewind only
					// once the player position is past 0. Other rows get Rewind when the cache
					// holds a saved position.
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, contextPos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, contextPos, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						contextMenu.add(18, contextPos, 0, R.string.audio_context_menu_rewind);
					}
				} else { // Item is local or already downloaded
					// For local or downloaded items the menu follows playlist.state. It offers
					// Play unless this row is current and Playing, Pause while Playing or
					// Preparing, Stop unless Stopped, and Delete when a downloaded file exists.
					boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(contextPos);
					AudioService.PlaybackState playState = playlist.state;
					if (!currentTrack || playState != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, contextPos, 0, R.string.audio_context_menu_play);
					}
					if (currentTrack) {
						if (playState == AudioService.PlaybackState.Playing ||
								playState == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, contextPos, 0, R.string.audio_context_menu_pause);
						}
						if (playState != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, contextPos, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, contextPos, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(audioItem.uri) > 0) {
						contextMenu.add(18, contextPos, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
						contextMenu.add(19, contextPos, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid row when shareAllowed is set.
			if (shareAllowed) {
				contextMenu.add(4, contextPos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed on return. An EXPANDED status starts a new
		// expansion, and a SAVED status reloads the file if it is more than a day old.
		if (this.playlistExpandable) {
			ActivityHelper.onActivityRestart();
			PlaylistStatus status = Podcast21012_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets the flag back to false.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing; otherwise the
		// key is absent, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// These keys match the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding with the START action creates the audio service if needed. audioBindRequested
		// stops a second onStart from binding again before the connection arrives.
		if (!this.audioBound && !this.audioBindRequested) {
			this.audioBindRequested = true;
			Intent startAudio = new Intent("com.galrivio.idresabkrquran.audio.action.START", null, this, AudioService.class);
			startAudio.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
			this.bindService(startAudio, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after unbind, and
		// BIND_IMPORTANT raises its priority while bound. When it is already bound, the two cache
		// files are selected again, as in onServiceConnected.
		if (!this.cacheBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound && this.cacheService != null) {
			this.cacheService.setCurrentFile("audio_cache.dat");
			this.cacheService.mergeFile("Podcast21012_cache.dat");
		}
		// Each receiver is registered only when its field is null. onStop unregisters all four and
		// sets them to null, so each start is paired with one stop.
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcast.registerReceiver(this.cacheReceiver, filter);
			}
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.broadcast.STATE_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrivio.idresabkrquran.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (this.playlistExpandable) {
			if (!Podcast21012_PlaylistManager.isSaving(this)) {
				this.savePlaylist();
			}
		}

		// The sync task is cancelled before the cache service is unbound and cleared further down.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind still pending, or one whose service disconnected, is released too.
		if (this.audioBound || this.audioBindRequested) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		if (adapter != null) {
			adapter.setCacheControl(null);
		}
		// The cache is saved while cacheService still refers to the bound service, before the
		// field is cleared below.
		AudioCacheService.saveCache(this, this.cacheService);
		if (this.cacheBound || this.cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.audioReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The cached view references are dropped and the refresh spinner is cleared.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// Keeps the toolbar's primary color; -1 leaves the previous value in place.
		if (primaryColor != -1) {
			this.toolbarSwatch = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// From Build.VERSION_CODES.M on, the user must grant write-settings access through
		// Settings. Earlier releases need no grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Names a RingtoneManager type for toasts. Any other value throws
		// IllegalArgumentException, so callers must pass RingtoneManager constants, not the codes
		// 1 to 3.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		// Returns false only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager
		// counts as having telephony.
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsThenSet(final int ringtoneType, final int trackIndex) {
		// Stores the request, then asks the user to open the system write-settings page for this
		// package. The result returns to onActivityResult with code 50, and Cancel or dismissal
		// drops the request.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrivio.idresabkrquran"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * null is never treated as new, so a null URI never starts a stream statistics fetch.
	 */
	private boolean isNewBadHtml(String uri) {
		// For example, with lastBadUrl "x", the URI "y" counts as new and "x" does not.
		return uri != null && !uri.equals(lastBadUrl);
	}

	private void refreshAdapter() {
		// Creates the adapter on first use, or otherwise hands the existing one the current
		// playlist and any bound cache, then scrolls to the saved row and runs a pending autoplay.
		// Autoplay happens only when the service is stopped, or paused on another playlist, so it
		// does not interrupt playback or this playlist's paused track. For example, AutoPlayTrack
		// 2 with a stopped service plays track 2 and clears autoPlayTrack. Without the service
		// nothing is consumed, and onServiceConnected handles it later.
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheControl(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isNowPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isNowPlayingList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isNowPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isNowPlayingList)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlayOrder() {
		// Supplies the shuffle mode given to every playlist this screen builds or adopts.
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreScrollPosition() {
		// Reads the row saved by saveListState from this activity's preferences, or 0 if none was
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
		// playlist's state name and current index. commit writes synchronously, so the values are
		// stored before onPause returns.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True when the service currently holds this same playlist. The receivers and controls use
		// it to ignore or route service actions.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
		// Applies a repeat mode to the service and the playlist and stores its name under
		// REPEAT_MODE. When msg is non-empty it is shown in the shared toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getSharedPreferences("com.galrivio.idresabkrquran.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final CacheResult metadata) {
		// Clears the fetch state at once, then, on the main handler, removes the progress dialog,
		// fills the trackInfo fields and opens dialog 2. Metadata other than the shared empty
		// result adds the stream title and listener statistics: title "Ep" with stream title
		// "Live" becomes "Ep", two line separators, then "Live". Artist, album and year are always
		// cleared.
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// This compares by reference with CacheResult.empty(), so only that shared
					// instance counts as empty.
					if (metadata != null && metadata != CacheResult.empty()) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + eol + eol + metadata.getStreamTitle() : item.title;
						trackInfoShoutcast =
							getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void startRefreshSpinner() {
		// Shows an indeterminate ProgressBar in the refresh item. Without the item,
		// refreshSpinning records the request for onCreateOptionsMenu; with it, the flag is
		// cleared because the spinner is already showing.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		// Removes the spinner view, if any, and drops a deferred spinner request.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks that external storage is mounted, the index is valid, the track is not a live
		// stream and, for ringtones, that the device has telephony. If all checks pass, it asks
		// SetRingtoneService to do the work, passing the item, the playlist folder and the
		// RingtoneManager type. Each failed check shows a toast instead.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setAsRingtone = new Intent(this, SetRingtoneService.class);
					setAsRingtone.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.AUDIO_ITEM", track);
					setAsRingtone.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setAsRingtone.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setAsRingtone);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is handed to the manager
		// through setCurrentPlaylist just before the service starts.
		Intent save = new Intent("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.action.SAVE", null, Podcast21012.this, Podcast21012_PlaylistManager.class);
		save.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", "Podcast21012_playlist.json");
		Podcast21012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void refreshPlaylist() {
		// Starts an expansion from the four resource arrays. First the manager's current playlist
		// is replaced by one built with this screen's id, type, modes and owner class. Then the
		// EXPAND intent asks for the result to be saved to Podcast21012_playlist.json. The
		// receiver stops the spinner started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		Intent refresh = new Intent("com.galrivio.idresabkrquran.Podcast21012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21012_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast21012.this);
		builder.id = "Podcast21012/podcast_playlist_2";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = "com.galrivio.idresabkrquran.Podcast21012_Episode";
		Podcast21012_PlaylistManager.setCurrentPlaylist(builder.build());
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21012_track_files);
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21012_track_titles);
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21012_track_descriptions);
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21012_track_types);
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", "Podcast21012_playlist.json");
		refresh.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refresh);
		startRefreshSpinner();
	}

	private void showStatusText(String status)
	{
		// Remembers the text for saved state and shows it in the track title view. The view is
		// looked up once and kept until onStop or playTrackAt clears it.
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void showCurrentTime(String time)
	{
		// Looks up the current-time view on first use, keeps it, and sets its text.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors audio service broadcasts into the UI, but only while the service plays this
		 * playlist; all other broadcasts are ignored. STATE_CHANGED redraws the list,
		 * POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in the
		 * title view.
		 */
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!Podcast21012.this.isPlayingPlaylist())
			{
				return;
			}

			if("com.galrivio.idresabkrquran.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.galrivio.idresabkrquran.extra.STATE");
				intent.getIntExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast21012.this.playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED".equals(action))
			{
				if(Podcast21012.this.seekBar == null)
				{
					return;
				}
				// The position defaults to 0 when the extra is missing.
				int position = intent.getIntExtra("com.galrivio.idresabkrquran.extra.SEEK_POSITION", 0);
				Podcast21012.this.seekBar.setProgress(position);
				Podcast21012.this.showCurrentTime(FormatUtils.formatTime(position));
			}
			else if("com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.galrivio.idresabkrquran.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
				if(errMsg != null)
				{
					Podcast21012.this.showStatusText(errMsg);
				}
			}
		}
	}
}
