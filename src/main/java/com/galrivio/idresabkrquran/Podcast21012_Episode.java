/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete and share it. The activity binds to an AudioService for playback and to
 * an AudioCacheService for downloads and saved positions. It also listens to local broadcasts from
 * the player, the cache and the file downloader, and acts on a broadcast only when it names the
 * shown episode's URI or track. trackIndex is the episode on screen and playlist.getCurrentIndex()
 * is the one the player is on, so most UI updates first check that the service holds this playlist
 * at trackIndex. onStart binds the services and registers the receivers, and onStop saves the
 * cache, unbinds, unregisters and drops the cached seek bar and status views.
 */
package com.galrivio.idresabkrquran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast21012_Episode extends AndromoActivity {

	/**
	 * Static, so one value is shared by every instance; it gates the download entries in
	 * onCreateContextMenu and the download, cancel and delete options in onPrepareOptionsMenu.
	 */
	private static boolean offlineEnabled;

	/**
	 * Episodes being browsed, taken from Podcast21012_PlaylistManager in onStart and onNewIntent.
	 * onServiceConnected can swap in the service's own instance when both lists are the same, so
	 * both sides then share one current index.
	 */
	private Playlist playlist;

	/**
	 * -1 until onCreate finds Podcast21012 in the class list; it stays -1 when not found.
	 */
	int classIndex = -1;
	/**
	 * Index of the episode on screen, or -1 before showTrack has accepted a position; saved under
	 * "Track" and may differ from the playlist's current (playing) index.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button; onStart reloads it from PodcastPreferences, and only STREAM
	 * plays a remote episode that is not yet downloaded, while other modes start a download
	 * instead.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop;
	 * every use is null-checked because broadcasts and clicks can arrive before binding finishes.
	 */
	private AudioService audioService;
	/**
	 * True only after onServiceConnected received a live service reference.
	 */
	private boolean audioBound;
	/**
	 * Set when bindService is called so onStart and startPlayerService do not bind twice;
	 * onServiceConnected leaves it set, and only onStop clears it.
	 */
	private boolean audioBindPending;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Cache service reference; null until cacheConnection connects and again after onStop, in
	 * which case download actions fall back to service intents.
	 */
	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	/**
	 * Same role as audioBindPending for the cache service binding.
	 */
	private boolean cacheBindPending;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * ARGB tint for the controls and texts; applyColors replaces it, and a theme lookup that
	 * yields 0 leaves the previous value in place.
	 */
	private int accentColor = 0xdfffffff;

	private final Handler handler = new Handler();
	private static AndromoActivity.NavigationChecker navigationChecker = new NavigationChecker();

	private ProgressBar downloadProgress;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private int toolbarColor;

	/**
	 * updateControls sets buttonsView's click listener to this one or to pauseClickListener, so
	 * tapping the control area toggles playback.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Takes the service from the binder's reference and gives up while it is gone. With a
		// playlist of its own, the activity hands it to an empty service, adopts the service's
		// instance when both lists match, and replaces a different list only while that list is
		// not preparing, playing or paused, so other playback is never cut off. Without a
		// playlist, it adopts the service's list when that list belongs to player type 2 and this
		// class owns it.
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			if (audioService == null)
				return;
			audioBound = true;

			// Runs before the playlist checks below, so the seek bar first reflects the service as
			// it is at connect time.
			updateSeekBar();

			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 marks the service as driven by an episode screen;
					// STATE_CHANGED broadcasts for any other type reset this screen's controls.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// Sharing the service's instance makes playlist.getCurrentIndex() follow
						// the player, which the receivers and menus compare against trackIndex.
						playlist = serviceList;
					} else if (serviceList.state != AudioService.PlaybackState.Preparing
							&& serviceList.state != AudioService.PlaybackState.Playing
							&& serviceList.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the goto and
				// download items with the bound service.
				supportInvalidateOptionsMenu();

				// When the shown track is the paused one, blinking resumes, so a screen reopened
				// on a paused episode still marks it as paused.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2) {
					String activityClassName = getClass().getName();
					// Ownership is accepted either on an exact class-name match or when the class
					// name contains the list's stored fragment.
					if (activityClassName.equals(serviceList.ownerClass) || activityClassName.contains(serviceList.classNameFragment)) {
						playlist = serviceList;
						// Shows the episode the service is on, which also sets trackIndex.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Leaves audioBindPending set, so onStop still calls unbindService for this connection.
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// cacheBound is set below even when the reference is gone, so onStop still unbinds
			// this connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();

			cacheBound = true;
			if (audioCacheService != null) {
				// Points the cache at the shared index file and merges this podcast's file into
				// it; onStart repeats the same two calls when the binding already exists.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast21012_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						refreshCacheStatus(currentItem.uri);

						// The saved position is loaded only when the player is not on the shown
						// track; otherwise it would overwrite the live position set by
						// updateSeekBar and progressUpdater.
						boolean onShownTrack = false;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentIndex == trackIndex) {
								onShownTrack = true;
							}
						}
						if (!onShownTrack) {
							refreshSeekProgress(currentItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Applies player broadcasts to the screen. State changes count only for player type 2 while
	 * the playlist's current index equals trackIndex and the broadcast item matches it; any other
	 * state change resets the controls to the stopped look. Position, track and error broadcasts
	 * are filtered in their own ways below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrivio.idresabkrquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrivio.idresabkrquran.extra.STATE");
				int playerType = intent.getIntExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.galrivio.idresabkrquran.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must be a PlaybackState constant name, since Enum.valueOf
					// throws on any other string, including null.
					updatePlaybackState(AudioService.PlaybackState.valueOf(state));

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// Once playback starts the goto-current item may need to appear or hide,
						// so its visibility is recomputed.
						updateGotoMenu();
					}
				} else {
					// Another episode or another player changed state, so this screen shows play,
					// position 0:00 and no blinking.
					resetSeekBar();
					updateControls(false);
					stopBlinking();
				}
			} else if ("com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILE");
				// Positions for other files are ignored; for the shown file the position is shown
				// and also written to the cache so a later visit resumes there.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.galrivio.idresabkrquran.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored here.
			} else if ("com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED".equals(action)) {
				// Shows the track the player moved to; showTrack does nothing when the playlist
				// has no item at that index, including the -1 default.
				int newTrackIndex = intent.getIntExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.galrivio.idresabkrquran.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the player service is bound.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Plays the shown episode with the mode loaded from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the player is on the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Applies cache-service broadcasts for the shown episode. Every branch except LOADED compares
	 * the broadcast URI with getCurrentUri(), and the non-empty check keeps an empty URI from
	 * matching the empty string returned when no episode is shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.idresabkrquran.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this screen uses trigger a menu refresh, because
					// their loading can change which download items apply.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21012_cache.dat")) {
						updateDownloadMenu();
					}
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.galrivio.idresabkrquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {

					hideDownloadProgress();

					updateDownloadMenu();

					// Both the label and the cache entry become DOWNLOADED; updateCacheStatus also
					// stores the player's position when the player is bound.
					setStatus(CacheItem.CacheState.DOWNLOADED);
					updateCacheStatus(from, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms, after which the status is rebuilt
					// from the player state first and the cache state second.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast21012_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.galrivio.idresabkrquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FILE");

				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.galrivio.idresabkrquran.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheState constant, or Enum.valueOf
						// throws.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						setStatus(state);

						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress for the shown episode and clears it on cancel or error; broadcasts
	 * for other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.galrivio.idresabkrquran.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.galrivio.idresabkrquran.extra.TOTAL_BYTES", 0);
					// With a known total the status reads as "x of y" and the progress bar is
					// sized to the total; without one only the bytes so far are shown and the bar
					// is left as it is.
					if (total > 0) {
						setStatusText(FormatUtils.formatProgress(context, progress, total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int intProgress = FormatUtils.formatBytes(progress);
						int intTotal = FormatUtils.formatBytes(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);

							// The bar hides itself once progress reaches the total, for example 5
							// of 5 units gives GONE.
							downloadProgress.setVisibility(intProgress >= intTotal ? View.GONE : View.VISIBLE);
						}
					} else {
						setStatusText(FormatUtils.formatProgress(context, progress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}
			} else if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {

					setStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					updateDownloadMenu();
				}
			} else if ("com.galrivio.idresabkrquran.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.galrivio.idresabkrquran.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();

					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Copies the player's position into the seek bar while the player is on the shown track,
	 * showing 0:00 for a position of 0 or less. It reposts itself every 1000 ms only while
	 * playing, so a pause ends the loop and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean onShownTrack = false;

				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentIndex == trackIndex) {
					onShownTrack = true;
				}

				if (onShownTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; nothing happens until
	 * the text view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	private TextView statusText;

	/**
	 * Finds the seek bar lazily; onStop nulls the field, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache's status wins unless it is NONE or the cache is unbound, in which case the default
	 * is used; for example, a downloaded episode that is playing shows DOWNLOADED rather than
	 * PLAYING.
	 */
	private CacheItem.CacheState getCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if (state != CacheItem.CacheState.NONE)
			return state;
		return defaultState;
	}

	/**
	 * A color of -1 means the accent is read from the toolbar theme's popup theme. It then tints
	 * the play and pause icons with SRC_IN and colors the time, status, track and date texts.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int popupTheme = ThemeUtils.resolveThemeData(this, theme);
				color = ThemeUtils.getThemeColor(popupTheme);
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Starting the service as well as binding keeps playback running after this screen unbinds in
	 * onStop. When already bound the seek bar is refreshed here, because onServiceConnected will
	 * not fire again.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so an entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its own label.
	 */
	private void setStatus(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Applies a broadcast playback state to the buttons, seek bar, blinking and status line;
	 * refreshPlayerState does the same from the service's current state.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		updateControls(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();

			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = getCacheState(uri, CacheItem.CacheState.PLAYING);
			setStatus(cacheState);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();

			setStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();

			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = getCacheState(uri, CacheItem.CacheState.STOPPED);
			setStatus(cacheState);
		} else if (state == AudioService.PlaybackState.Preparing) {
			// While preparing, "buffering" is shown only for a downloadable item that is not yet
			// downloaded, since a local file needs no network.
			stopBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isDownloadable()
							&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Saves the status for uri, together with the player's position when the player is bound;
	 * without the player only the status is stored.
	 */
	private void updateCacheStatus(String uri, CacheItem.CacheState status) {
		if (uri != null && audioCacheService != null && playlist != null) {
			int position = -1;
			if (audioService != null) {
				position = audioService.getPosition();
			}
			if (position != -1) {
				audioCacheService.setProgressAndStatus(uri, position, status);
			} else {
				audioCacheService.setStatus(uri, status);
			}
		}
	}

	/**
	 * Plays the shown episode. Local or cached items play at once from the seek bar position. For
	 * a downloadable, non-live item, a downloaded file plays, STREAM mode streams, and any other
	 * mode starts a download whose PendingIntent plays it once it is done. Items that fit none of
	 * these, such as live streams that are neither local nor cached, get no action.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The service must hold this playlist before the PLAY intent arrives, because TRACK_INDEX
		// is an index into it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocal() || item.isCached()) {
				Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
				// The seek bar holds milliseconds, so playback resumes where the bar stands, and
				// the value is also saved to the cache as the resume point.
				int seekPosition = getSeekPosition();
				intent.putExtra("com.galrivio.idresabkrquran.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekPosition);
				}

				setStatus(CacheItem.CacheState.PLAYING);

				startPlayerService(intent);
			} else if (!item.type.isLiveStream() && item.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(item.uri)) {

						Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.galrivio.idresabkrquran.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						// The label is STREAMING when the player is already streaming this same
						// file, and PLAYING otherwise.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							setStatus(CacheItem.CacheState.STREAMING);
						} else {
							setStatus(CacheItem.CacheState.PLAYING);
						}

						startPlayerService(intent);
					} else if (mode == PlayMode.STREAM) {
						Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.galrivio.idresabkrquran.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isCached()) {
							setStatus(CacheItem.CacheState.PLAYING);
						} else {
							setStatus(CacheItem.CacheState.STREAMING);
						}

						startPlayerService(intent);
					} else {
						// The download is skipped without a message when the episode is already
						// queued, downloading, downloaded or playing, or when its URI is empty.
						if (canDownload(item.uri) && (item.uri != null && item.uri.length() > 0)) {
							if (CachePolicy.isExternalStorageMounted()) {
								audioCacheService.setProgress(item.uri, getSeekPosition());
								// A false return means the download did not start.
								// The play intent plays the episode from its file once it is downloaded.
								if (!audioCacheService.startDownload(item.uri, false, true, Podcast21012.createPlayPendingIntent(this,
										playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
									Toast toast = Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG);
									toast.show();
								}
							} else {
								Toast toast = Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows either play or pause, never both, and points buttonsView's click listener at the
	 * opposite action.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Fills the header, texts, status, seek position, total time and menus for the episode at
	 * position. trackIndex changes only when the playlist has an item there, so a bad position
	 * leaves the previous episode shown.
	 */
	private void showTrack(int position) {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null) {
				trackIndex = position;

				String title = currentItem.title;
				String description = currentItem.description;

				// artistText stays empty in this method, so the branch below hides the artist
				// heading, line and text.
				String artistText = "";

				String dateText = "";
				if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
					// A parsable date becomes a relative phrase with minute resolution and
					// abbreviated month; an unparsable one is shown as its raw string.
					Date when = DateParser.parse(currentItem.pubDate);
					long now = new Date().getTime();
					if (when != null) {
						dateText = DateUtils
								.getRelativeTimeSpanString(
										when.getTime(),
										now,
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_MONTH
												| DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = currentItem.pubDate;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is one-based: trackIndex 0 in a 12-item playlist is formatted
					// with 1 and 12.
					String positionText = getString(R.string.x_of_y, trackIndex + 1,
							(playlist != null ? playlist.size() : 0));
					if (textView != null) {
						textView.setText(positionText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artistText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// The download bar stays visible only while this episode is downloading; the saved
				// position is then loaded from the cache.
				refreshCacheStatus(currentItem.uri);
				if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();
				refreshSeekProgress(currentItem.uri);

				if (currentItem.durationSeconds > 0) {
					setTotalTime(FormatUtils.formatDuration(currentItem.durationSeconds));

					if (getSeekBar() != null) {
						// Seconds are turned into milliseconds to match the player's positions:
						// 1800 s gives a maximum of 1800000. A duration of 0 or less leaves the
						// previous maximum and total time.
						seekBar.setMax(currentItem.durationSeconds * 1000);
					}
				}
				updateGotoMenu();
				updateDownloadMenu();
				// Runs last, so live player state overrides the cached label and saved position
				// set above.
				refreshPlayerState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityNames.get(this, classIndex)).append(")");
			}
		}
	}

	/**
	 * True when the service holds this playlist, on any track.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True when the playlist's current index is the shown track, whether or not anything is
	 * playing.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True when the service holds this playlist at the shown index, whatever its playing state.
	 */
	private boolean isPlayingCurrent() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex) {
			return true;
		}
		return false;
	}

	/**
	 * Empty or null names never match, so nothing matches when no episode is shown.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}

	/**
	 * False without a cache service, and for episodes already queued, downloading, downloaded or
	 * playing.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(uri);
		return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
	}

	private CacheItem.CacheState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Marks the cache entry PAUSED before sending PAUSE, and does nothing when the player is on
	 * another track or playlist.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The seek bar's progress in milliseconds, or 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Looks up the seek bar again and, when the player knows the duration and is on the shown
	 * track, loads its live values and starts progressUpdater. Otherwise it shows the cache's
	 * saved position. It then installs a listener and sets the play or pause button.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean onShownTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex) {
				onShownTrack = true;
			}

			if (audioService.isDurationKnown() && onShownTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				String totalTime = (duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				setTotalTime(totalTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && currentItem != null) {
					int savedProgress = audioCacheService.getProgress(currentItem.uri);
					if (savedProgress > 0) {
						seekBar.setProgress(savedProgress);
						setCurrentTime(FormatUtils.formatTime(savedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the player only when the player is on the shown track, but
					// always saves the position to the cache, so dragging on another episode sets
					// that episode's resume point.
					if (fromUser && audioService != null) {
						boolean matches = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex) {
							matches = true;
						}
						if (matches) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause shows only when the player is playing the shown track; playback of another
			// episode leaves the play button.
			if (audioService.isPlaying() && onShownTrack) {
				updateControls(true);
			} else {
				updateControls(false);
			}
		}
	}

	private void setCurrentTime(String string) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(string);
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(string);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the text back to visible so it is not left hidden in the middle of a blink; without
	 * the text view the timer is left running.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setStatusText(String string) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(string);
		}
	}

	/**
	 * Returns the shown episode's URI, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getStatus(uri));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar as it is.
	 */
	private void refreshSeekProgress(String uri) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(uri);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					setCurrentTime(FormatUtils.formatTime(savedProgress));
				}
			}
		}
	}

	/**
	 * Shows "go to current" when the service holds this playlist but its current track is not the
	 * shown one, and rebuilds the menu only when visibility actually changes.
	 */
	private void updateGotoMenu() {
		if (gotoCurrentItem != null) {
			boolean current = gotoCurrentItem.isVisible();
			boolean otherTrack = isPlaylistActive() && !isCurrentTrack();
			boolean visible = (audioService != null && trackIndex != -1 && otherTrack);
			if (current != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache state of the shown
	 * episode. Without a cache service or playlist all three are hidden, and the menu is rebuilt
	 * only when some visibility changed.
	 */
	private void updateDownloadMenu() {
		if (audioCacheService == null || playlist == null) {
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		boolean invalidate = false;

		String uri = getCurrentUri();

		AudioItem item = playlist.getItem(trackIndex);
		// Available means downloadable and not yet in the cache.
		boolean available = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri));

		if (downloadItem != null) {
			boolean current = downloadItem.isVisible();
			boolean visible = (available && canDownload(uri));

			if (current != visible) {
				downloadItem.setVisible(visible);
				invalidate = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean current = cancelDownloadItem.isVisible();
			boolean visible = (available && isDownloading(uri));

			if (current != visible) {
				cancelDownloadItem.setVisible(visible);
				invalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean current = deleteItem.isVisible();
			boolean visible = (available && audioCacheService.isDownloaded(getCurrentUri()));

			if (current != visible) {
				deleteItem.setVisible(visible);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows position 0 and 0:00 for an episode that is not playing.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads the playback state from the bound service and applies it the same way as
	 * updatePlaybackState; it does nothing while the service is unbound.
	 */
	private void refreshPlayerState() {
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updateControls(playing);

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				String uri = getCurrentUri();
				CacheItem.CacheState cacheState = getCacheState(uri, CacheItem.CacheState.PLAYING);
				setStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();

				setStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();

				String uri = getCurrentUri();
				CacheItem.CacheState cacheState = getCacheState(uri, CacheItem.CacheState.STOPPED);
				setStatus(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable()
								&& (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * A primary of -1 leaves the control and header backgrounds alone; the secondary color goes to
	 * applyColors, where -1 means the theme's color is used.
	 */
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(secondary);
	}

	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21012_activity_title);

		// The episode controls are inflated into this stub; a null inflation result hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated controls keep the id from episode_controls instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (this.buttonsView == null)
			this.buttonsView = (View) findViewById(R.id.buttons);
		if (this.buttonsView != null)
			registerForContextMenu(buttonsView);

		// Only done once per instance; the labeled break ends both loops at the first match. For
		// example, "Podcast21012" at index 3 of the array, with the package as prefix, sets
		// classIndex to 3.
		if (classIndex == -1) {
			// Position of Podcast21012 in the configured activity class list, or -1.
			int[] classArrayIds = { R.array.activity_000_classes };
			int foundIndex = -1;
			search:
			for (int a = 0; a < classArrayIds.length; a++) {
				String[] classNames = getResources().getStringArray(classArrayIds[a]);
				String prefix = getPackageName() + ".";
				for (int i = 0, n = classNames.length; i < n; i++) {
					String className = prefix + classNames[i];
					if ("com.galrivio.idresabkrquran.Podcast21012".equals(className)) {
						foundIndex = i;
						break search;
					}
				}
			}
			classIndex = foundIndex;
		}

		if (savedInstanceState != null) {
			// onSaveInstanceState always writes "Track", so the restored value is the episode
			// shown before the activity was recreated.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast21012_PlaylistManager.getCurrentPlaylist();

					showTrack(position);
				}
			}
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityHelper.loadContentAd(this, layout);

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColors take the accent from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate and used by onStart to show the same episode again.
		outState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the long-press menu with ids 11 to 19 that onContextItemSelected handles. Without a
	 * cache service or playlist only the header is set. A downloadable episode not yet downloaded
	 * gets download, cancel, stream, pause and stop entries; any other gets play, pause and stop.
	 * Rewind and delete are added last when they apply.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		boolean available = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri()));

		if (available) {
			if (offlineEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			CacheItem.CacheState cacheState = getCacheStatus(getCurrentUri());
			// Stream is offered only when the episode is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean show = audioCacheService != null
					&& cacheState != CacheItem.CacheState.STREAMING
					&& cacheState != CacheItem.CacheState.DOWNLOADING
					&& cacheState != CacheItem.CacheState.DOWNLOADED
					&& cacheState != CacheItem.CacheState.PLAYING
					&& cacheState != CacheItem.CacheState.PAUSED;

			if (show) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingCurrent() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

		} else {
			// isPlayingCurrent is false when the service is unbound, so the && stops before
			// audioService is used and play is added.
			if (audioService == null) {
				if (!(isPlayingCurrent() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isPlayingCurrent() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only when the seek bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Runs the long-press action chosen in onCreateContextMenu. Download actions use the bound
	 * cache service, or send a DOWNLOAD or DELETE intent to the cache service when it is not
	 * bound. Unknown ids go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean autoplay = true;

		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					// A new request code for each PendingIntent keeps it from being reused for a
					// different episode's play request.
					int requestCode = RequestCodeGenerator.next();
					PendingIntent playIntent = Podcast21012.createPlayPendingIntent(this,
							playlist, trackIndex, selectedItem.title, requestCode);

					if (audioCacheService != null) {
						// Downloads and then fires playIntent to play the episode.
						audioCacheService.startDownload(getCurrentUri(), false, autoplay, playIntent);
					} else {
						Intent i = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", getCurrentUri());
						i.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", autoplay);
						i.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT", playIntent);

						startService(i);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			autoplay = false;
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), autoplay);
			} else {
				Intent i = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", autoplay);

				startService(i);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 14:
			playWithMode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 15:
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (isPlayingCurrent()) {
				pausePlayback();
			}
			break;
		case 17:
			// Stop is sent only when the service holds this playlist.
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
		case 18:
			// Seeks the player's current track, which may differ from the shown one; the seek bar
			// is reset only when they are the same.
			if (isPlaylistActive()) {
				// Rewinds the current track
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteDownloaded(getCurrentUri());
			} else {
				Intent i = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", getCurrentUri());

				startService(i);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items for updateGotoMenu,
	 * updateDownloadMenu and onPrepareOptionsMenu. Share is pinned to the action bar when enabled
	 * and removed otherwise.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			break;
		// Jumps the screen to the player's current track, or shows a message when there is no
		// playlist or no current index.
		case R.id.goto_current_track: {
			int message = -1;
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				} else {
					message = R.string.no_current_track;
				}
			} else {
				message = R.string.error_no_playlist;
			}
			if (message != -1) {
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false);

				startService(intent);
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteDownloaded(getCurrentUri());
			} else {
				Intent intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DELETE", null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", getCurrentUri());

				startService(intent);
			}
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				// Rewinds the current track
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		// Shares "title (author, artist, date) uri", keeping only the parts that are present. For
		// example, an episode with only an author gives "Ep (A) uri", and one with none of the
		// three gives "Ep uri". Without a playlist, the activity title is shared instead.
		case R.id.share:
			String subject = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String episodeTitle = currentItem.title;
					String author = currentItem.author;
					String artist = currentItem.artist;
					String pubDate = currentItem.pubDate;

					boolean hasAuthor = (author != null && author.length() > 0);
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasDate = (pubDate != null && pubDate.length() > 0);

					if (hasAuthor || hasArtist || hasDate) {
						subject = episodeTitle;
						subject += " (";
						if (hasAuthor) {
							subject += author;
							if (hasArtist) {
								subject += ", " + artist;
							}
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									subject += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasArtist) {
							subject += artist;
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									subject += ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								subject += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						subject += ")";
					} else {
						subject = episodeTitle;
					}

					subject += " ";
					subject += currentItem.uri;
				}

				title = subject;
			}

			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(i);
			break;
		}

		return true;
	}

	/**
	 * Runs on each menu rebuild. "Go to current" is visible when the service holds this playlist
	 * and its current index is set and differs from trackIndex. Download items follow the cache
	 * state only when offline use is on and the cache and playlist exist; otherwise they are
	 * hidden.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (offlineEnabled && audioCacheService != null && playlist != null) {

			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean available = (item != null && item.isDownloadable() && !audioCacheService
					.isDownloaded(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(available && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(available && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable()
						&& audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Fixed type string for analytics.
	 */
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21012_activity_title);
	}

	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Whether the up button can reach a parent is decided by the shared checker with the
	 * "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Same class list that onCreate searches to set classIndex.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * setIntent makes the new extras visible to later getIntent calls. The playlist is replaced
	 * only when the manager has one, and a missing TRACK_INDEX keeps the current episode.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newList = Podcast21012_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
			int position = intent.getIntExtra("TRACK_INDEX", -1);
			if (position != -1) {
				showTrack(position);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Loads the playlist when none is held; a track already chosen wins over the intent's
	 * TRACK_INDEX. It then reloads the play mode, binds both services and registers the three
	 * receivers, then refreshes the seek bar. Each bind or registration is skipped when it already
	 * exists, so repeated starts do not duplicate them.
	 */
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast21012_PlaylistManager.getCurrentPlaylist();
		}
		int position = -1;
		if (playlist != null) {
			if (trackIndex != -1) {
				position = trackIndex;
				showTrack(position);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					position = intent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
						showTrack(position);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;

			// Only bound, not started, here; playWithMode starts the service when playback begins.
			Intent intent = new Intent("com.galrivio.idresabkrquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			Intent intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so downloads keep running after
			// onStop unbinds.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast21012_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.broadcast.STATE_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galrivio.idresabkrquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.galrivio.idresabkrquran.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs after the bindings are requested; while the service is still unbound it only
		// returns, and onServiceConnected refreshes the bar later.
		updateSeekBar();
	}

	public void onStop() {
		super.onStop();

		// Saves before the cache reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		// A bind still pending, or one whose service disconnected, is released too.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Nulled so that after a restart getSeekBar and setStatus look up the current views again.
		statusText = null;
		seekBar = null;
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad into the same layout used in onCreate.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityHelper.loadContentAd(this, layout);
	}

}
