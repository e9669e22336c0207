/*
 * Shows one audio playlist in a RecyclerView with transport controls, and drives a separately
 * bound AudioService by sending it intents and mirroring its state from local broadcasts. A plain
 * playlist is built at once from resource arrays; an expandable one is loaded, expanded and saved
 * as a JSON file by Audio133442_PlaylistManager, and the results arrive through
 * PlaylistManagerReceiver. Row context menus can set a ringtone, notification or alarm sound after
 * settings and storage permission steps, share a track, drive AudioCacheService downloads, or
 * fetch track info through managed dialog 3 and then show it in dialog 2. Both services and all
 * receivers are bound or registered in onStart and released in onStop. Shuffle and repeat modes
 * persist in a private preferences file and take precedence over the playlist's own values.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshPlaylistView,
 * so row taps and long presses come back to onEpisodeSelected and onCreateEpisodeContextMenu here.
 */
public class Audio133442
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener,
		EpisodeListeners.EpisodeListener,
		EpisodeListeners.ContextMenuListener
{
	private static boolean isFirstStart = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached for the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentReachability = new AndromoActivity.NavigationChecker();

	/**
	 * Stays -1 until onCreate resolves the default theme color; the share fallback text passes it
	 * to ThemeUtils.getDisplayName.
	 */
	int themeColor = -1;

	// Ringtone type pending a permission request.
	private int pendingRingtoneType = -1;

	// Track index pending a permission request.
	private int pendingTrackIndex = -1;

	// Used to set the background color of the music controls to match the toolbar
	private int toolbarColor;

	@Override
	public void onEpisodeSelected(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are dropped before
		// playTrack can move the playlist cursor.
		if( position < 0 ) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public void onCreateEpisodeContextMenu(final ContextMenu contextMenu, int position)
	{
		// With no playlist or an out-of-range row the menu stays empty, so no later handler sees a
		// position that getItem cannot resolve.
		if( playlist == null ) return;
		if( !playlist.isValidIndex(position) ) return;

		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected decodes. Menu.FIRST is 1, so groups 1 to 4 are ringtone,
		// notification, alarm and share, and group 6 (FIRST + 5) is track info.
		AudioItem item = playlist.getItem(position);
		if( item != null )
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry needs a phone, while notification and alarm entries do not;
		// hasTelephony also returns true when no TelephonyManager is available.
		if( showRingtoneMenu && hasTelephony() )
			contextMenu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if( showNotificationMenu )
			contextMenu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if( showAlarmMenu )
			contextMenu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if( showShareMenu )
			contextMenu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
	}


	/**
	 * Builds the share text: the title, then a parenthesized list of only the non-empty artist,
	 * album and year, then the URI when hasUrl holds. With no title, only the URI is used. The
	 * result always goes through the listening_to format string, even when the argument is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if( audioItem != null )
		{
			String trackTitle = audioItem.title;
			if( trackTitle != null && trackTitle.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String infoText = trackTitle;

				// Worked example: title "T", no artist, album "B", year "Y" gives "T (B, Y)";
				// title "T" with all three missing gives just "T", with no parentheses.
				if( hasArtist || hasAlbum || hasYear  )
				{
					infoText += " (";
					if( hasArtist )
					{
						infoText += artist;
						if( hasAlbum )
							infoText += ", " + album;
						if( hasYear )
							infoText += ", " + year;
					} else
					{
						if( hasAlbum )
						{
							infoText += album;
							if( hasYear )
								infoText += ", " + year;
						} else
						{
							if( hasYear )
								infoText += year;
						}
					}
					infoText += ")";
				}

				// The space separator always applies here, because infoText starts with a
				// non-empty title.
				if( audioItem.hasUrl() )
				{
					String separator = "";
					if( infoText.length() > 0 )
						separator = " ";
					infoText += separator + audioItem.uri;
				}
				nowPlayingText = infoText;
			} else
			{
				// An untitled item falls back to its raw URI; with neither a title nor a URI, the
				// format string gets an empty argument.
				String url = audioItem.uri;
				if( url != null && url.length() > 0 )
					nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}


	// Get permission if needed, then set the sound.
	private void setAsSoundWithPermission(int soundType, final int trackIndex)
	{
		// Stored before any dialog or request, because the dialog buttons and
		// onRequestPermissionsResult run later and only learn which track and sound type to apply
		// from these fields.
		pendingRingtoneType = soundType;
		pendingTrackIndex = trackIndex;

		if( ContextCompat.checkSelfPermission(
								this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED )
		{
			// The rationale path shows an explanation first; Cancel, back or any other button
			// clears the pending pair, so a later permission result cannot apply a stale track.
			if( ActivityCompat.shouldShowRequestPermissionRationale(
										this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show an explanation to the user, then request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending sound type (1, 2 or 3);
									// onRequestPermissionsResult switches on it to pick the
									// RingtoneManager type.
									ActivityCompat.requestPermissions(Audio133442.this,
											new String[]{Manifest.permission
													.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									// After the result comes back, call
									// onRequestPermissionsResult.
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Reset the pending ring type and track index.
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);

				// After the result comes back, call onRequestPermissionsResult.
			}
		} else
		{
			// The app already has permission, so call the setter. Then clear
			// the pending sound type and track index.
			switch( soundType )
			{
			// Maps the menu group ids to RingtoneManager types; any other value sets nothing but
			// still clears the pending pair below.
			case 1:	// Ringtone
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:	// Notification sound
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:	// Alarm sound
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}


	// Used for contextual menu items that apply to list items in the recycler view.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 goes straight to the base class; every other id is the row position
		// that onCreateEpisodeContextMenu stored as the item id.
		switch( item.getItemId() )
		{
		case -1:
			return super.onContextItemSelected(item);
		}

		int trackIndex = item.getItemId();
		switch( item.getGroupId() )
		{
		// 1st group of values is reserved for set ringtone, etc.

			case 1:	// Ringtone
			if( showRingtoneMenu )
			{
				// The write-settings permission is checked first. Without it, requestWriteSettings
				// sends the user to the system settings screen, and onActivityResult resumes with
				// the same group id and track.
				if( canWriteSettings() )
					setAsSoundWithPermission(item.getGroupId(), trackIndex);
				else
					requestWriteSettings(item.getGroupId(), trackIndex);
			}
			break;

			case 2:	// Notification sound
			if( showNotificationMenu )
			{
				if( canWriteSettings() )
					setAsSoundWithPermission(item.getGroupId(), trackIndex);
				else
					requestWriteSettings(item.getGroupId(), trackIndex);
			}
			break;

			case 3:	// Alarm sound
			if( showAlarmMenu )
			{
				if( canWriteSettings() )
					setAsSoundWithPermission(item.getGroupId(), trackIndex);
				else
					requestWriteSettings(item.getGroupId(), trackIndex);
			}
			break;

			case 4:	// Share track
			if( showShareMenu )
			{
				// The share intent stays null on any lookup failure, so the toast explains the
				// failure and no chooser opens.
				Intent shareIntent = null;

				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null )
					{
						String nowPlaying = buildNowPlayingText(audioItem);
						if( nowPlaying.length() == 0 )
							nowPlaying = getString(R.string.listening_to,
											ThemeUtils.getDisplayName(this, themeColor));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

				if( shareIntent != null )
					startActivity(shareIntent);
			}
			break;

		// 2nd group of values is reserved for cache commands.

			case 11:	// Download and play
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if( audioItem != null && audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream() )
				{
					// Two separate request codes keep the play PendingIntent and the playlist-load
					// PendingIntent distinct. PendingIntents with an equal request code and
					// matching intent would otherwise be treated as the same one.
					final int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// The play intent carries the playlist id, the manager preferences name and a
					// load intent, so the service can rebuild this playlist itself when the cache
					// service fires it after the download.
					Intent playIntent =
						new Intent("com.galrivio.idresabkrquran.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
					if( currentPlaylist != null )
						playIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_MANAGER_PREFIX",
							Audio133442_PlaylistManager.getPreferencesName());
					if( title != null && !title.isEmpty() )
						playIntent.putExtra("com.galrivio.idresabkrquran.extra.TITLE", title);
					Intent loadIntent = Audio133442_PlaylistManager.createLoadIntent(
								this, "Audio133442_playlist.json");
					playIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent
							.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if( pendingIntent != null )
					{
						// When the cache service is bound, the download starts directly; otherwise
						// the same request is sent as a DOWNLOAD intent with AUTOPLAY true and the
						// PendingIntent to fire.
						if( audioCacheService != null )
							audioCacheService.startDownload(
									audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent cacheIntent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(cacheIntent);
						}
						// Analytics helpers run only once a PendingIntent exists; a null one shows
						// the unable-to-start toast instead.
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
																	Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

			case 12:	// Download
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
				{
					Intent intent = null;

					// A plain download uses the bound service directly when it is available, and
					// otherwise sends a DOWNLOAD intent with AUTOPLAY false. Live streams and
					// non-downloadable items are skipped silently.
					if( audioCacheService == null )
					{
						intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.galrivio.idresabkrquran.extra.AUTOPLAY", false);
					} else
					{
						audioCacheService.download(audioItem.uri, false);
					}

					if( intent != null )
						startService(intent);
				}
			}
			break;

			case 13:	// Cancel download
			// Cancelling needs the bound cache service; when it is not bound, the request is
			// ignored.
			if( playlist != null && audioCacheService != null )
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if( audioItem != null )
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

			// Start and Play share a path through playTrack, which also hands this playlist to the
			// service.
			case 14:	// Start
			case 15:	// Play
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

			case 16:	// Pause
			// Pause is sent only when the chosen row is the current track of the same playlist the
			// service holds; for any other row nothing happens.
			if( audioService != null && playlist != null )
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(trackIndex);
				if( playing )
				{
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
																			audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17:	// Stop
			if( audioService != null && playlist != null )
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrent(trackIndex);
				if( playing )
				{
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
																			audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18:	// Reset progress
			if( audioService != null && playlist != null )
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrent(trackIndex);
				// For the current track, the player seeks to 0 and the cache record is reset; for
				// other tracks only the cache record is reset, and only when the cache service is
				// bound. The list is redrawn only if something changed.
				boolean progressWasReset = false;
				if( playing )
				{
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if( audioCacheService != null )
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					progressWasReset = true;
				} else
				{
					if( audioCacheService != null )
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						progressWasReset = true;
					}
				}

				if( progressWasReset )
				{
					// If anything changed, update the recycler view display.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) adapter.notifyDataSetChanged();
				}
			}
			break;

			case 19:	// Delete file
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if( audioItem != null )
				{
					Intent intent = null;

					// Deletion works like download: a direct call when the cache service is bound,
					// otherwise a DELETE intent naming the file's URI.
					if( audioCacheService == null )
					{
						intent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.DELETE", null,
															getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrivio.idresabkrquran.extra.FROM_URI", audioItem.uri);
					} else
					{
						audioCacheService.deleteDownloaded(audioItem.uri);
					}

					if( intent != null )
						startService(intent);
				}
			}
			break;

			case 6:	// Track info
			if( playlist != null )
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if( audioItem != null )
				{
					// Track info opens progress dialog 3 first. Its onPrepareDialog starts the
					// fetch for pendingTrackInfoItem, and the finished fetch later opens dialog 2.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

			// Groups not listed here go to the base class; every handled group returns true even
			// when its guard skipped the action.
			default:
			return super.onContextItemSelected(item);
		}
		return true;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio133442_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 marks the return from the write-settings screen opened by
		// requestWriteSettings. The stored type and track are replayed through
		// setAsSoundWithPermission only if access was granted; otherwise they are cleared.
		if( requestCode == 50 )	// See requestWriteSettings()
		{
			// Settings intent finished. Test the permission one more time.
			if( canWriteSettings() )
			{
				if( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
					setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
			} else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onClick(View view)
	{
		if( view == null ) return;

		switch( view.getId() )
		{
		case R.id.play:
			if( audioService != null )
			{
				// Play first hands this screen's playlist to the service, so pressing play takes
				// over from whatever it held. The track index is the playlist cursor, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", playlist != null ?
								playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if( audioService != null )
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if( audioService != null )
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// Previous and Next act on the service only when it holds this playlist. Otherwise
			// only the local cursor moves, and the list is redrawn so the highlighted row follows.
			if( isCurrentPlaylistPlaying() )
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if( isCurrentPlaylistPlaying() )
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE. Switching to SHUFFLE reshuffles at once
			// through setPlaylistMode, which also persists the mode and shows the toast.
			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;

		case R.id.indicator_repeat:
			// Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
			// each step is persisted and announced by setRepeatMode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch( mode )
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
			break;
		}
	}


	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when the key is absent. It returns null
	 * only when no preferences object is obtained, which lets getShuffleMode fall back. A stored
	 * name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}


	/**
	 * Same scheme as the shuffle preference under the REPEAT_MODE key, defaulting to OFF; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}


	/**
	 * The shuffle and repeat modes live in this named file, separate from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.galrivio.idresabkrquran.AudioActivity", MODE_PRIVATE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is forced onto the toolbar with its icon; otherwise it is
		// removed from the inflated menu.
		if( showShareAction )
		{
			MenuItem item = menu.findItem(R.id.share);
			if( item != null )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);

		// refreshMenuItem is kept only when a refresh is possible. If a spinner was requested
		// before the menu existed, showProgressWhenReady is set and the spinner is attached now.
		if( needsRefresh )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( showProgressWhenReady )
				showRefreshSpinner();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must be set before onStart registers receivers and before onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio133442_activity_title);

		// The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the inflated
		// root's own id, which onToolbarSwatchReady later looks up as R.id.music_controls. A
		// failed inflation hides the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if( musicControlsStub != null )
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View controlsView = musicControlsStub.inflate();
			if( controlsView == null ) musicControlsStub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields so updatePlayPauseButtons can swap their visibility;
		// every control routes its clicks to onClick.
		if( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null )
			playButton.setOnClickListener(this);
		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null )
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if( prevButton != null ) prevButton.setOnClickListener(this);
		ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if( stopButton != null ) stopButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if( nextButton != null )
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( shuffleButton != null )
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if( repeatButton != null )
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip relayout of itself when adapter contents
		// change, since rows never resize the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( themeColor == -1 )
			themeColor = ThemeUtils.getDefaultColor(this);

		boolean gettingTrackInfo;
		if( savedInstanceState != null )
		{
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A parcelled pendingTrackInfoItem means a fetch was in progress, so the screen counts
			// as getting track info even if the saved showing flag was false.
			if( pendingTrackInfoItem != null )
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if( statusText != null )
				setTrackTitle(statusText);

			showProgressWhenReady =
							savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh =
							savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable =
							savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

		} else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if( intent != null )
		{
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);	// -1 means use autoPlayOnLoad.
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayOnLoad is forced off here. Only an AUTO_PLAY_TRACK extra of 0 or more can start
		// playback when the list or service becomes ready.
		autoPlayOnLoad = false;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON, and a
		// plain one is built from the resource arrays right away. When the manager is busy, its
		// broadcast will deliver the playlist, so only the flags and the spinner are set.
		if( !Audio133442_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistIsExpandable = Playlist.isExpandable(this,
										R.array.Audio133442_track_types,
										R.array.Audio133442_track_files);
			if( playlistIsExpandable )
			{
				needsRefresh = true;
				// A saved playlist file up to a day old is used. While track info is showing or
				// being fetched, the max age is 0 instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				// Build the playlist from resources now so that the autoPlayTrack
				// code has a non-null playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same id string as expandPlaylist, so a built playlist and an expanded
				// one identify alike.
				builder.id = "Audio133442/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
									   R.array.Audio133442_track_files,
									   R.array.Audio133442_track_titles,
									   R.array.Audio133442_track_descriptions,
									   R.array.Audio133442_track_types);
				// The preference modes are applied at build time, so a resource playlist starts in
				// the stored shuffle and repeat modes.
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else
		{
			// After recreation the saved flags are kept; only a fresh start recomputes
			// expandability while the manager is busy.
			if( savedInstanceState == null )
			{
				playlistIsExpandable = Playlist.isExpandable(this,
											R.array.Audio133442_track_types,
											R.array.Audio133442_track_files);
				needsRefresh = playlistIsExpandable;
			}
			if( Audio133442_PlaylistManager.isExpanding(this) )
				showRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save initial rotation value.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// lastRotation keeps the display rotation at creation time, and stays -1 if no display is
		// returned.
		if( display != null )
			lastRotation = display.getRotation();

		// The -1 makes applyThemeColors take the primary color from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);		// Use default colors.
	}


	/**
	 * These are managed dialogs. The framework calls this method once per id and reuses the
	 * result, then calls onPrepareDialog on every showDialog; removeDialog drops the cached dialog
	 * so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog = null;
		switch( dialogID )
		{
		case 2:	// Track info
			// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int button)
					{
						// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
						// recording scroll state and a recreated screen does not treat the dialog
						// as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:	// Get track info progress
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts the running fetch and removes dialog 3, so the next
					// request builds a new progress dialog. With no task running, the dialog only
					// dismisses.
					if( trackInfoTask != null )
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogID);
			break;
		}
		return dialog;
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		ActivityHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy()
	{
		// Cancels any running track-info fetch and drops the references to the pending item and
		// the service before the base class tears down.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
	    boolean eventHandled = false;

	    switch( menuItem.getItemId() )
	    {
		case R.id.refresh:
			// The scroll position is saved first because the expanded playlist later replaces the
			// list, and refreshPlaylistView restores the position from preferences.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			eventHandled = true;
	        break;

		case R.id.goto_current_track:
			// Always answered with the no_current_track toast on this screen.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			eventHandled = true;
			break;

		case R.id.share:
			{
				String nowPlaying = "";
				// Prefers the service's current title unless it equals the no_track text, then
				// appends the item URI. Without a loaded track, the text is built from this
				// playlist's current item. The app display name is the last fallback.
				if( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getCurrentTitle();
					if( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null && audioItem.hasUrl() )
					{
						String divider = "";
						if( nowPlaying.length() > 0 ) divider = " ";
						nowPlaying += divider + audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				if( nowPlaying.length() == 0 )
					nowPlaying = getString(R.string.listening_to, ThemeUtils.getDisplayName(this, themeColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				eventHandled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			// The shuffle items leave eventHandled false, so the base class also receives them
			// after the mode is set.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;

		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists; otherwise nothing
			// changes and the base class gets the item.
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				eventHandled = true;
			}
	        break;

		case R.id.repeat_mode_single:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				eventHandled = true;
			}
	        break;

		case R.id.repeat_mode_all:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				eventHandled = true;
			}
	        break;

			case R.id.stop:
			if( audioService != null )
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			eventHandled = true;
			break;
	    }

	    if( !eventHandled )
			eventHandled = super.onOptionsItemSelected(menuItem);

	    return eventHandled;
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so restoreListPosition returns to it after
		// any recreation or playlist reload.
		saveListPosition();
		isRetainingConfig = false;
	}


	@Override protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		// Dialog 2 copies the trackInfo strings into the view. Each optional section (artist,
		// album, year, stream stats, description) shows its heading, divider line and text only
		// when its string is non-empty, and is hidden otherwise.
		if( id == 2 )
		{
			if( showingTrackInfo )
			{
				if( trackInfoView != null )
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if( titleView != null )
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
												trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
					TextView titleArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
						if( artistHeadingLine != null ) artistHeadingLine.setVisibility(View.VISIBLE);
						if( titleArtist != null )
						{
							titleArtist.setText(trackInfoArtist);
							titleArtist.setVisibility(View.VISIBLE);
						}
					} else
					{
						if( artistHeading != null ) artistHeading.setVisibility(View.GONE);
						if( artistHeadingLine != null ) artistHeadingLine.setVisibility(View.GONE);
						if( titleArtist != null ) titleArtist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
					TextView titleAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
						if( albumHeadingLine != null ) albumHeadingLine.setVisibility(View.VISIBLE);
						if( titleAlbum != null )
						{
							titleAlbum.setText(trackInfoAlbum);
							titleAlbum.setVisibility(View.VISIBLE);
						}
					} else
					{
						if( albumHeading != null ) albumHeading.setVisibility(View.GONE);
						if( albumHeadingLine != null ) albumHeadingLine.setVisibility(View.GONE);
						if( titleAlbum != null ) titleAlbum.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
					TextView titleYear = (TextView)trackInfoView.findViewById(R.id.year_text);
					if( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
						if( yearHeadingLine != null ) yearHeadingLine.setVisibility(View.VISIBLE);
						if( titleYear != null )
						{
							titleYear.setText(trackInfoYear);
							titleYear.setVisibility(View.VISIBLE);
						}
					} else
					{
						if( yearHeading != null ) yearHeading.setVisibility(View.GONE);
						if( yearHeadingLine != null ) yearHeadingLine.setVisibility(View.GONE);
						if( titleYear != null ) titleYear.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView titleShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
						if( shoutcastHeadingLine != null ) shoutcastHeadingLine.setVisibility(View.VISIBLE);
						if( titleShoutcast != null )
						{
							titleShoutcast.setText(trackInfoShoutcast);
							titleShoutcast.setVisibility(View.VISIBLE);
						}
					} else
					{
						if( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
						if( shoutcastHeadingLine != null ) shoutcastHeadingLine.setVisibility(View.GONE);
						if( titleShoutcast != null ) titleShoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
					TextView titleDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
						if( descriptionHeadingLine != null ) descriptionHeadingLine.setVisibility(View.VISIBLE);
						if( titleDescription != null )
						{
							titleDescription.setText(trackInfoDescription);
							titleDescription.setVisibility(View.VISIBLE);

							// Restore the scroll position once the layout is done.
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if( scrollView != null )
							{
								// Uses trackInfoScrollY, which showTrackInfo resets to 0 for newly
								// fetched info and onCreate restores after recreation.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					} else
					{
						if( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
						if( descriptionHeadingLine != null ) descriptionHeadingLine.setVisibility(View.GONE);
						if( titleDescription != null ) titleDescription.setVisibility(View.GONE);
					}
				}
			}
		} else if( id == 3 )
		{
			// Dialog 3 starts the fetch that will fill dialog 2. The task goes into trackInfoTask
			// so that cancel and onDestroy can stop it.
			final AudioItem audioItem = pendingTrackInfoItem;
			if( audioItem != null )
			{
				if( audioItem.type.isLiveStream() )
				{
					// For live streams, a URL equal to lastBadUrl skips the stats download and
					// shows the info with an empty result straight away.
					if( isNewUrl(audioItem.uri) )
					{
						pendingTrackInfoItem = audioItem;
						Downloads streamTask = new Downloads(new Audio133442_StreamStatsListener(this, audioItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					} else
					{
						showTrackInfo(audioItem, CacheResult.empty());
					}
					return;
				}

				pendingTrackInfoItem = audioItem;
				TrackInfoCallback callback = new Audio133442_TrackTagsCallback(this, audioItem);

				// Local items are read from the app assets, prefixed by the playlist folder; for
				// example, folder "audio" and URI "01.mp3" open "audio/01.mp3".
				if( audioItem.isLocal() )
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String url = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if( folder != null && !"".equals(folder) )
							url = folder + "/" + url;
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
						assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					} catch( IOException e )
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if( handler != null )
						{
							handler.post(new Audio133442_NoTrackDetails(this, audioItem));
						}
					}
					return;
				}

				// Any other item has its tags read from its URI by a StreamMetadataTask sharing
				// the same callback.
				StreamMetadataTask urlTask = new StreamMetadataTask(callback);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
			} else
			{
				if( handler != null )
				{
					// The removal is posted so it runs after this prepare call has returned,
					// rather than while the dialog is still being prepared.
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the current modes each time the menu opens, because
		// the control buttons can change the modes without touching the menu.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if( modeMenuItem != null )
		{
			SubMenu menuItems = modeMenuItem.getSubMenu();
			if( menuItems != null )
			{
				MenuItem newCheckedItem = menuItems.findItem(getShuffleMode() ==
							Playlist.ShuffleMode.SEQUENTIAL ?
									R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if( newCheckedItem != null )
					newCheckedItem.setChecked(true);
			}
		}

		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if( modeMenuItem != null )
		{
			SubMenu menuItems = modeMenuItem.getSubMenu();
			if( menuItems != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int resID = R.id.repeat_mode_off;
				switch( mode )
				{
				case ONE_TRACK:
					resID = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resID = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem newCheckedItem = menuItems.findItem(resID);
				if( newCheckedItem != null )
					newCheckedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	// Called back by system if app doesn't already have permission
	// to write to external storage.
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types passed by setAsSoundWithPermission; an empty or
		// denied result sets nothing. The pending pair is cleared in every case, including codes
		// handed to the base class.
		switch( requestCode )
		{
		case 1:	// Set ringtone
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:	// Set notification
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:	// Set alarm
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are re-synced on restart. EXPANDED status triggers a fresh
		// expansion, SAVED reloads the JSON if it is under a day old, and any other status does
		// nothing.
		if( !playlistIsExpandable ) return;

		ActivityHelper.resume();

		PlaylistStatus playlistStatus = Audio133442_PlaylistManager.readStatus(this);

		if( playlistStatus == PlaylistStatus.EXPANDED )
		{
			expandPlaylist();
		} else if( playlistStatus == PlaylistStatus.SAVED )
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is parcelled only while a fetch is running; its presence is what
		// onCreate uses to detect an interrupted fetch.
		if( pendingTrackInfoItem != null )
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);

		outState.putString(LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written, and onCreate reads 0.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}


	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding stops a second bindService while the first is pending. onStop unbinds
		// when either flag is set, so a pending bind is released too.
		if( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent startIntent =
				new Intent("com.galrivio.idresabkrquran.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, as on the podcast screens, so its
		// downloads go on after onStop unbinds it.
		Intent cacheIntent = new Intent("com.galrivio.idresabkrquran.AudioCache.action.START", null,
			getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so one start and stop cycle registers each receiver once.
		if( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrivio.idresabkrquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrivio.idresabkrquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Draws the controls from whatever service state exists. Before the bind completes this
		// shows the idle no-track state, and onServiceConnected redraws it.
		updateTrackUi();
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins. The playlist's mode, then the service's, then OFF are used
		// only when the preference read returned null.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if( repeatMode == null )
		{
			if( playlist != null )
				repeatMode = playlist.repeatMode;
			else if( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}


	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if( shuffleMode == null )
		{
			if( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable playlists are written back to JSON unless the manager is already saving or
		// expanding, which would otherwise overlap.
		if( playlistIsExpandable && !Audio133442_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();

		if( cacheTask != null )
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if( serviceBound || serviceBinding )
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache connection is unbound without a flag check, because onStart binds it
		// unconditionally; the service reference is dropped with it.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached view references are dropped, so the next updateTrackUi or setTrackTitle looks
		// the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}


	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// The swatch's primary color tints the music controls background. Its secondary color
		// becomes this screen's primary tint through applyThemeColors, which falls back to the
		// toolbar theme when it is -1.
		if( primaryColor != -1 )
		{
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if( controls != null )
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(secondaryColor);
	}


	/**
	 * The empty override means the base class's onUserLeaveHint never runs for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	private void expandPlaylist()
	{
		Intent intent =
			new Intent("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.EXPAND", null, getApplicationContext(),
																Audio133442_PlaylistManager.class);

		// The manager reads this empty playlist through setCurrentPlaylist, so it must be set
		// before startService sends the EXPAND action.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio133442/playlist_0";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		// The playlist manager uses this object for the expand action.
		Audio133442_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133442_track_files);
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133442_track_titles);
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133442_track_descriptions);
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133442_track_types);
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", "Audio133442_playlist.json");
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast reaches
		// PlaylistManagerReceiver.
		showRefreshSpinner();
	}


	/**
	 * maxAge is in milliseconds: DAY_IN_MILLIS (86,400,000) normally, or 0 from onCreate while
	 * track info is involved. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent =
			new Intent("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.LOAD", null,
									this, Audio133442_PlaylistManager.class);

		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME",
				"Audio133442_playlist.json");
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( indicator != null )
		{
			// SEQUENTIAL and any other value get the shuffle icon tinted with the secondary color.
			// SHUFFLE only re-tints with the primary color and keeps the drawable already set.
			switch( shuffleMode )
			{
			case SEQUENTIAL:
				indicator.setImageDrawable((getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp)));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				indicator.setImageDrawable((getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp)));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if( playlist != null )
		{
			// Each switch to SHUFFLE reshuffles this playlist, even if it was already shuffled.
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		// The service's playlist gets the new mode too. It is reshuffled only when there is no
		// local playlist, or when contains reports that it does not contain this one; otherwise
		// only its mode field changes.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if( playlist == null )
					servicePlaylist.shuffle();
				else if( !servicePlaylist.contains(playlist) )
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Store the selected shuffle mode for future sessions.
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before any later
				// getShuffleMode call reads it back.
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 )
			showToast(toastMessage);
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if( indicator != null )
		{
			// ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
			// differ by tint: secondary for OFF, primary for ALL_TRACKS, where the later
			// setColorFilter call replaces the earlier one.
			switch( repeatMode )
			{
			case OFF:
				indicator.setImageDrawable(
								getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(
								getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(
								getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this,
										R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				indicator.setImageDrawable(
								getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is pushed to both the service and the playlist, the indicator is redrawn and
		// the name is persisted; a null or empty toast message, as the options menu passes, shows
		// nothing.
		if( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Store the selected repeat mode for future sessions.
		SharedPreferences prefs = getAudioPreferences();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 )
			showToast(toastMessage);
	}


	private void refreshPlaylistView()
	{
		if( recyclerView == null )
			return;

		// The adapter is created once; later playlists are swapped into it, so the list keeps its
		// adapter and layout manager.
		if( recyclerView.getAdapter() == null )
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio133442));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Autoplay needs both a playlist and a bound service; otherwise onServiceConnected repeats
		// the attempt. Because && binds tighter than ||, play starts when the service is stopped,
		// or is paused on a different playlist; a pause on this same playlist is kept.
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || audioService.isPaused() && !isSamePlaylist )
					playTrack(autoPlayTrack);
				// autoPlayTrack is used up even when play was skipped, so one intent extra
				// triggers at most one attempt here.
				autoPlayTrack = -1;
			} else
			{
				if( !autoPlayOnLoad )
					return;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || audioService.isPaused() && !isSamePlaylist )
					playTrack(0);
			}
			autoPlayOnLoad = false;
		}
	}


	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null )
		{
			// Defaults to row 0 when no position has been saved yet.
			int listIndex = prefs.getInt("listIndex", 0);

			if( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
	}


	private void saveListPosition()
	{
		if( layoutManager != null )
		{
			// NO_POSITION means no row is fully visible, so 0 is stored.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstVisibleItemIndex == RecyclerView.NO_POSITION ) firstVisibleItemIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putInt("listIndex", firstVisibleItemIndex);
					// The player state and current track are stored alongside the list index,
					// though only listIndex is read back in this class.
					if( playlist != null )
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void requestWriteSettings(final int ringtoneType, final int trackIndex)
	{
		// Stored first because the settings screen returns later through onActivityResult, which
		// replays these values.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Show dialog that lets the user grant the write settings permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							// After the result comes back, call onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app, and request
							// code 50 routes its return to onActivityResult.
							intent.setData(Uri.parse("package:com.galrivio.idresabkrquran"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset the pending ring type and track index.
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}


	private void setCurrentTimeText(String text)
	{
		// Looked up lazily, because onStop does not clear currentTimeView but the view may not
		// exist before the stub is inflated.
		if( currentTimeView == null )
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if( currentTimeView != null )
			currentTimeView.setText(text);
	}


	private void showToast(String message)
	{
		if( message == null || message.length() <= 0 )
			return;

		// A single Toast is reused, so quick mode changes replace its text instead of queueing
		// several toasts.
		if( toast == null )
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if( toast != null )
		{
			toast.setText(message);
			toast.show();
		}
	}


	private void savePlaylist()
	{
		Intent intent = new Intent("com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.SAVE", null,
				this, Audio133442_PlaylistManager.class);
		intent.putExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME", "Audio133442_playlist.json");
		// As with expansion, the manager takes the playlist from setCurrentPlaylist, so it is set
		// before the SAVE intent starts; a null playlist is passed on as is.
		Audio133442_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	void showTrackInfo(final AudioItem audioItem, final CacheResult result)			// Called from onPrepareDialog() and Audio133442_StreamStatsListener
	{
		// Clears the fetch state at once, then posts all dialog and field work to handler, which
		// belongs to the thread that created the activity.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if( handler != null )
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						// A null or empty result shows just the item title and an empty
						// stream-stats section.
						if( result == null || result == CacheResult.empty() )
						{
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						} else
						{
							// With a result, the stream title follows the item title after a blank
							// line. The stats block lists online or offline status (streamStatus
							// non-zero means online), current and unique listeners, peak, maximum
							// and bitrate, one per line.
							String lineSeparator = System.getProperty("line.separator");
							trackInfoTitle = audioItem.title;
							if( result.getStreamTitle().length() > 0 )
								trackInfoTitle += lineSeparator + lineSeparator + result.getStreamTitle();
							trackInfoShoutcast =
								getString(result.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
									lineSeparator +
									getString(R.string.metadata_current_listeners,
											result.currentListeners, result.uniqueListeners) +
									lineSeparator +
									getString(R.string.metadata_peak_listeners, result.peakListeners) +
									lineSeparator +
									getString(R.string.metadata_max_listeners, result.maxListeners) +
									lineSeparator +
									getString(R.string.metadata_bitrate, result.bitrate);
						}

						// The tag fields are blanked because this path reads no tags, and the
						// scroll offset resets so the new dialog opens at the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewUrl(audioItem.uri);
					}
				}
			);
		}
	}


	private boolean isNewUrl(String url)
	{
		// False for a null URL or for the URL held in lastBadUrl; any other URL counts as new.
		return url != null && !url.equals(lastBadUrl);
	}


	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}


	private String getSoundTypeName(int soundType)
	{
		String soundTypeName = "";
		switch( soundType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName =  getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types have names; every caller here passes one of
			// them.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}


	private void setAsSound(int trackIndex, int soundType)
	{
		// Mounted external storage is required. A read-only mount reports MEDIA_MOUNTED_READ_ONLY
		// and is refused too, with a toast naming the sound type.
		if( !isExternalStorageMounted() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if( playlist != null )
		{
			AudioItem audioItem = null;
			// The index is validated before getItem, so a stale pending track index ends in the
			// could-not-get-item toast rather than a lookup failure.
			if( playlist.isValidIndex(trackIndex) )
				audioItem = playlist.getItem(trackIndex);
			if( audioItem != null )
			{
				if( audioItem.type.isLiveStream() )
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else
				{
					// Telephony required for ringtones but not for notifications and alarms.
					if( !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE )
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					else
					{
						// SetRingtoneService receives the item, the playlist folder for resolving
						// relative asset paths, and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			} else
				Toast.makeText(this,	R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}


	private void setTrackTitle(String message)
	{
		// statusText keeps the last title even when no view exists, so it is saved with the
		// instance state and used by the no_track comparisons.
		statusText = message;
		if( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if( trackTitleView != null )
			trackTitleView.setText(message);
	}


	private void setTotalTimeText(String text)
	{
		if( totalTimeView == null )
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if( totalTimeView != null )
			totalTimeView.setText(text);
	}


	private void playTrack(int trackIndex)
	{
		if( playlist != null )
			playlist.setCurrentIndex(trackIndex);
		// The item is looked up through the adapter, so recyclerView must already exist, and
		// nothing plays until the adapter holds a playlist.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrivio.idresabkrquran.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// trackTitleView is cleared so the next title update finds the view again.
			trackTitleView = null;
			// Without a bound service, binding with the play intent lets onServiceConnected redraw
			// the controls; when bound, they are redrawn at once.
			if( !serviceBound )
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateTrackUi();
			}
		}
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
							DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by its which argument; back or
		// an outside tap goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible. Playing only counts when the service holds
		// this playlist, so another screen's playback shows the play button here.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null )
		{
			if( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null )
		{
			if( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	// A color of -1 means the primary color is taken from the toolbar theme.
	private void applyThemeColors(int color)
	{
		if( color == -1 )
		{
			int resID = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if( resID != 0 )
			{
				int resourceId = ThemeUtils.getThemeStyle(this, resID);
				this.primaryColor = ThemeUtils.getPrimaryColorForTheme(resourceId);
			}
		} else
			this.primaryColor = color;
		// The secondary color defaults to the primary one, then is derived from the toolbar theme
		// and the primary color when that theme resolves to a non-zero id.
		this.secondaryColor = this.primaryColor;
		int resID = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if( resID != 0 )
		{
			int resourceId = ThemeUtils.getThemeStyle(this, resID);
			this.secondaryColor =
						ThemeUtils.getSecondaryColorForTheme(resourceId, this.primaryColor);
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if( playButtonView != null )
			playButtonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if( pauseButtonView != null )
			pauseButtonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if( trackTitle != null )
			trackTitle.setTextColor(this.primaryColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if( currentTime != null )
			currentTime.setTextColor(this.primaryColor);
		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if( prevButtonView != null )
			prevButtonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if( nextButtonView != null )
			nextButtonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if( shuffleButtonView != null )
			shuffleButtonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
		if( repeatButtonView != null )
			repeatButtonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if( totalTime != null )
			totalTime.setTextColor(this.primaryColor);
	}


	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// True when no TelephonyManager is returned, or when the phone type is anything but
		// PHONE_TYPE_NONE; a device without a phone radio reports NONE and gets false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private boolean isCurrentPlaylistPlaying()
	{
		// Compares playlists only; a service that is paused or stopped while holding this playlist
		// also yields true.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}


	// Checks that the system settings can be written. Always true before API 23.
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}


	/**
	 * Change the refresh button to show progress. If the menu item doesn't exist yet,
	 * set a flag so that onCreateOptionsMenu() shows the progress.
	 */
	private void showRefreshSpinner()
	{
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			// The flag is cleared once the spinner is attached, so onCreateOptionsMenu does not
			// attach it again.
			showProgressWhenReady = false;
		} else
			showProgressWhenReady = true;
	}


	private boolean isRetainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before refreshMenuItem existed; saved across recreation.
	 */
	private boolean showProgressWhenReady;
	/**
	 * True when the playlist can be refreshed; onCreateOptionsMenu keeps the refresh item only
	 * then.
	 */
	private boolean needsRefresh;
	/**
	 * True while track info dialog 2 is open; saved so recreation restores the dialog content and
	 * scroll offset.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list; after the service connects it may be the very object the
	 * service plays.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheControl;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Stop the refresh spinner.
	 */
	private void stopRefreshSpinner()
	{
		if( refreshMenuItem != null )
			MenuItemCompat.setActionView(refreshMenuItem, null);
		// Clearing the flag keeps a later onCreateOptionsMenu from restarting a spinner that is no
		// longer wanted.
		showProgressWhenReady = false;
	}


	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it gates
	 * loading, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;


	/**
	 * Keys for the values written in onSaveInstanceState and read back in onCreate.
	 */
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String LAST_BAD_URL = "LastBad7Html";
	static final String START_PROGRESS_WHEN_ACTION_READY =
		"StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String STATUS_TEXT = "StatusText";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Intent extra read in onCreate: a row index to play once both the list and the service are
	 * ready.
	 */
	static final String AUTO_PLAY_TRACK = "AutoPlayTrack";


	/**
	 * Contents of track info dialog 2, held in fields so onPrepareDialog can refill the dialog
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	/** The item whose track info is being fetched for the track info dialog.
	  * Otherwise, set to null. */
	AudioItem pendingTrackInfoItem;

	/** The task fetching track info for the track info dialog. */
	TrackInfoLoader trackInfoTask;


	/** Stream URL compared against in isNewUrl(); saved with the instance state. */
	volatile String lastBadUrl;


	private View trackInfoView;


	/**
	 * Cancelled and cleared in onStop, so its cancelled state skips the list redraw.
	 */
	private Audio133442.CacheSyncTask cacheTask;


	// Reconciles the cache records of the playlist's tracks with the cached files
	// and the current playback state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist and cache records are reconciled; its fields are read from
		 * the background thread.
		 */
		Audio133442 activity;

		/**
		 * Empty, because a cancelled AsyncTask never calls onPostExecute, so no redraw happens
		 * anyway.
		 */
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Becomes true whenever a cache record is changed, telling onPostExecute to redraw the
			// list.
			boolean needsAdapterRefresh = false;

			// Without a bound cache service nothing is checked and false is returned.
			if( activity.playlist != null && activity.audioCacheService != null )
			{
				boolean cachingIsAllowed = CachePolicy.isCachingAllowed();
				boolean prefetchIsAllowed = CachePolicy.isDownloadAllowed();

				if( activity.audioService != null )
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					String url;

					int playlistLength = activity.playlist.size();
					for( int i = 0; i < playlistLength; ++i )
					{
						if( isCancelled() ) break;

						final AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null )
						{
							CacheItem cacheItem;
							CacheItem.CacheState status;
							url = audioItem.uri;

							isCurrentItem = audioItem.isSameItem(currentItem);
							if( activity.audioCacheService.isInCache(url) )
							{
								cacheItem = activity.audioCacheService.getItem(url);
								// A pinned item loses its downloaded flag when its file is missing
								// or caching is disallowed.
								if( cacheItem.downloaded )	// Pinned.
								{
									boolean exists = cachingIsAllowed &&
										activity.isCacheFilePresent(cacheItem.fileName);
									if( !exists )
									{
										activity.audioCacheService.setDownloadedFlag(url, false);
										needsAdapterRefresh = true;
									}
								} else
								{
									// An unpinned record in DOWNLOADED state is marked pinned if
									// its file exists and reset to NONE otherwise; either way the
									// list is redrawn.
									if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
									{
										boolean exists = cachingIsAllowed &&
											activity.isCacheFilePresent(cacheItem.fileName);
										if( exists )
											activity.audioCacheService.setDownloadedFlag(url, true);
										else
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
										needsAdapterRefresh = true;
									}
								}

								// Restart queued downloads, and reset tracks that are
								// marked as playing but aren't the current track.
								status = cacheItem.state;
								if( prefetchIsAllowed && status == CacheItem.CacheState.QUEUED )
								{
									if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
										activity.audioCacheService.download(audioItem.uri, false);
								} else
								{
									if( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
									{
										if( !isCurrentPlaylist || !isCurrentItem )
										{
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											needsAdapterRefresh = true;
										}
									}
								}
							}

							// For the current track, set the cache status from the playback state.
							if( isCurrentPlaylist && isCurrentItem )
							{
								// For the current track, playback maps to STREAMING or PLAYING by
								// isStreaming, and a pause to PAUSED; any other state leaves the
								// record alone.
								CacheItem.CacheState newStatus = null;
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								} else if ( activity.audioService.isPaused() )
									newStatus = CacheItem.CacheState.PAUSED;

								if( newStatus != null )
								{
									activity.audioCacheService.setStatus(url, newStatus);
									needsAdapterRefresh = true;
								}
							}
						}
					}
				} else
				{
					// Without the audio service only the file checks run; queued and playing
					// records are left as they are.
					int playlistLength = activity.playlist.size();
					for( int i = 0; i < playlistLength; ++i )
					{
						if( isCancelled() ) break;

						final AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null )
						{
							if( activity.audioCacheService.isInCache(audioItem.uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioItem.uri);
								if( cacheItem.downloaded )
								{
									boolean exists = cachingIsAllowed &&
										activity.isCacheFilePresent(cacheItem.fileName);
									if( !exists )
									{
										activity.audioCacheService.setDownloadedFlag(audioItem.uri, false);
										needsAdapterRefresh = true;
									}
								} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean exists = cachingIsAllowed &&
										activity.isCacheFilePresent(cacheItem.fileName);
									if( exists )
										activity.audioCacheService.setDownloadedFlag(audioItem.uri, true);
									else
										activity.audioCacheService.setStatus(audioItem.uri, CacheItem.CacheState.NONE);
									needsAdapterRefresh = true;
								}
							}
						}
					}
				}
			} else if( activity.playlist != null )
			{
			}
			return needsAdapterRefresh;
		}


		@Override
		protected void onPostExecute(Boolean needsAdapterRefresh)
		{
			// The redraw is skipped when cancelled, when nothing changed, or when the list view is
			// gone.
			if( !isCancelled() && needsAdapterRefresh && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null ) adapter.notifyDataSetChanged();
			}
		}
	}


	private boolean isCacheFilePresent(String filename)
	{
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks the path the service builds for that name.
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getFilePath(filename)).exists();
	}


	/**
	 * Set from the binders in the service connections. audioCacheService is cleared in onStop and
	 * audioService in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/** Receiver for updates from the audio player service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not move these controls.
			if( !isCurrentPlaylistPlaying() ) return;

			if( "com.galrivio.idresabkrquran.broadcast.STATE_CHANGED".equals(action) )
			{
				String state = intent.getStringExtra("com.galrivio.idresabkrquran.extra.STATE");
				intent.getIntExtra("com.galrivio.idresabkrquran.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws for any
				// other value.
				switch( AudioService.PlaybackState.valueOf(state) )
				{
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and rewinds the bar and time to zero.
					case Preparing:
					if( audioService != null )
						setTrackTitle(audioService.getCurrentTitle());
					updatePlayPauseButtons(true);
					stopBlinkTimer();
					if( seekBar != null ) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

					case Stopped:
					setSeekBarAndTimeTextToStart();
					updatePlayPauseButtons(false);
					stopBlinkTimer();
					// On stop the title is blanked unless it is null or already shows no_track.
					if( statusText != null &&
										!statusText.equals(getString(R.string.no_track)) )
						setTrackTitle("");
					break;

					case Playing:
					{
						updateTrackUi();
						updatePlayPauseButtons(true);
						stopBlinkTimer();
					}
					break;

					case Paused:
					updatePlayPauseButtons(false);
					// While paused, the blink timer flashes the current time label until a state
					// change stops it.
					if( blinkTimer != null )
						blinkTimer.start();
					break;

					default:
					break;
				}
				// The list is redrawn for every state change, so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) adapter.notifyDataSetChanged();
			} else if( "com.galrivio.idresabkrquran.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					int seekPosition = intent.getIntExtra("com.galrivio.idresabkrquran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatTime(seekPosition));
				}
			} else if( "com.galrivio.idresabkrquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// When stopped and the status text is something other than
				// no track, don't show the track title.
				String trackTitle =
					intent.getStringExtra("com.galrivio.idresabkrquran.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, real text is blanked unless the
				// current title is null or already no_track.
				if( trackTitle == null || trackTitle.length() == 0 )
					trackTitle = getString(R.string.no_track);
				else
				{
					if( audioService != null && audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped )
					{
						if( statusText != null &&
											!statusText.equals(getString(R.string.no_track)) )
							trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if( "com.galrivio.idresabkrquran.broadcast.TRACK_CHANGED".equals(action) )
			{
			} else if( "com.galrivio.idresabkrquran.broadcast.ERROR".equals(action) )
			{
				String message =
							intent.getStringExtra("com.galrivio.idresabkrquran.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged; otherwise the error text replaces it.
				if( message != null )
					setTrackTitle(message);
			}
		}
	}


	/** Receiver for updates from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receiver class used to listen and act on events from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

	        if( "com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// needsReset is judged against the old playlist before it is replaced: true when
				// the service holds no playlist, or holds the one being replaced.
				boolean needsReset = audioService != null &&
					(audioService.getPlaylist() == null ||
													 audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio133442_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					// Since the playlist is new, set its repeat and shuffle modes to the
					// values loaded from preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylistToService already hands the new playlist to the service unless
					// it plays another one; needsReset repeats that hand-over for the cases it
					// returned early.
					syncPlaylistToService(playlist);
					refreshPlaylistView();

					// Update repeat and shuffle mode indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved straight back, now carrying the preference
					// modes.
					savePlaylist();

					if( needsReset )
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateTrackUi();

					// Show the paused state.
					if( audioService != null && isCurrentPlaylistPlaying() )
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if( state == AudioService.PlaybackState.Paused )
						{
							if( blinkTimer != null )
								blinkTimer.start();
						}
					}
				}
	        } else if( "com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
							equals(action) )
			{
				// A PLAYLIST_NOT_LOADED result falls back to building the playlist again by
				// expansion.
				expandPlaylist();
			} else if( "com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean needsReset = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio133442_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					// Since the playlist is new, set its repeat and shuffle modes to the
					// values loaded from preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);

					// Since the playlist is new, update the adapter
					refreshPlaylistView();

					// Update repeat and shuffle mode indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if( needsReset )
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			} else if( "com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			} else if( "com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusName =
					intent.getStringExtra("com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS");
				if( statusName != null )
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch( status )
					{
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


	// Hands a newly loaded playlist to the audio service, keeping the service's
	// current track when the service already plays the same playlist.
	private void syncPlaylistToService(Playlist newPlaylist)
	{
		if( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				// At both call sites the field already holds newPlaylist, so this asks whether the
				// service's list matches the new one; when it does, the cursor is left alone.
				if( !servicePlaylist.matches(playlist) )
				{
					if( !servicePlaylist.isSamePlaylist(newPlaylist) )
						return;
					// The service's cursor is kept when its item equals the service's current
					// item; otherwise that item is located in the new list by identity, then by
					// URI. Example: cursor 4 holds another item and the current one is at 6, so
					// the new cursor becomes 6; a result of -1 leaves it unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);
							if( index == -1 )
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied so the rows show whether the new list is playing,
				// paused or stopped.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}


	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder and its serviceReference gives the AudioService
			// instance.
			audioService =
				(AudioService)((ServiceBinder)service).serviceReference.get();

			// Set serviceBound, then update the user interface.

			serviceBound = true;

			// serviceBound is set before the redraw, because playTrack reads it to decide whether
			// to bind again.
			updateTrackUi();

			if( audioService != null && isCurrentPlaylistPlaying() )
			{
				// Show the paused state.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if( state == AudioService.PlaybackState.Paused )
				{
					if( blinkTimer != null )
						blinkTimer.start();
				}
			}

			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist. A service already holding the same
				// playlist lends its object instead, so cursor changes are shared, and the adapter
				// is pointed at it.
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
				} else if( playlist.isSamePlaylist(servicePlaylist) )
				{
					// Use the service's playlist object.
					playlist = servicePlaylist;

					audioService.queueIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if( adapter != null )
						adapter.setPlaylist(servicePlaylist);
				}

				// Autoplay here skips refreshPlaylistView's stopped or paused test: a pending
				// track index or autoPlayOnLoad plays at once and is then cleared.
				int trackIndex = autoPlayTrack;
				if( trackIndex >= 0 )
				{
					playTrack(trackIndex);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if( autoPlayOnLoad )
				{
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Update shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps referring to the old object until
			// onDestroy or the next connection.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			// From here until onStop the cache service reference is usable by the context menu and
			// CacheSyncTask.
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Audio133442_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheControl = null;
		}
	};


	private SetRingtoneReceiver setRingtoneReceiver;


	/** Receiver for outcomes from the set ringtone/alarm sound/notification
	  * sound service action. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.galrivio.idresabkrquran.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			} else if( "com.galrivio.idresabkrquran.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}


	private void stopBlinkTimer()
	{
		// Stops the flashing and leaves the time visible; nothing happens before the time view has
		// been looked up.
		if( blinkTimer != null && currentTimeView != null )
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips the time label between visible and invisible, so a paused
				// position appears to blink.
				if( currentTimeView != null )
				{
					currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);


	private void updateTrackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null )
		{
			// When the service does not hold this playlist, the controls go idle: disabled seek
			// bar, 0:00 times, the no_track title and a redrawn list.
			if( audioService == null || !isCurrentPlaylistPlaying() )
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkTimer();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);

			if( audioService.hasTrack() )
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view is unknown or shows nothing or
				// no_track, so an error message from an ERROR broadcast stays visible.
				if( trackTitleView == null || statusText == null ||
									statusText.equals(getString(R.string.no_track)) )
					setTrackTitle(audioService.getCurrentTitle());

				int progress = audioService.getPosition();
				String positionText = "0:00";
				// A position or duration of -1 is shown as 0:00.
				if( progress != -1 )
				{
					seekBar.setProgress(progress);
					positionText = FormatUtils.formatTime(progress);
				} else
					seekBar.setProgress(0);
				setCurrentTimeText(positionText);

				int max = audioService.getDuration();
				positionText = "0:00";
				if( max != -1 )
					positionText = FormatUtils.formatTime(max);
				setTotalTimeText(positionText);

				// progressUpdater refreshes the position every 1000 ms and reposts itself while
				// playback lasts.
				if( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000);
			} else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// time label follows the drag either way.
						if( fromUser && audioService != null )
						{
							if( isCurrentPlaylistPlaying() )
								audioService.seekTo(progress);
							setCurrentTimeText(FormatUtils.formatTime(progress));
						}
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Intentional no-op
					}


					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
						// Intentional no-op
					}
				}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void setSeekBarAndTimeTextToStart()
	{
		if( seekBar == null ) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null ) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}


	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Rescheduling stops when playback stops, or when onStop has dropped the seek bar
			// reference.
			if( audioService == null || seekBar == null )
				return;
			int progress = audioService.getPosition();
			// A position of -1 shows 0:00 beside the bar.
			if( progress != -1 )
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(FormatUtils.formatTime(progress));
			} else
			{
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}
			if( audioService.isPlaying() )
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};


	/**
	 * serviceBound is true after onServiceConnected; serviceBinding is true from the bind request
	 * until onStop, which unbinds when either is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean cacheServiceBound;


	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private String statusText;

	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * All true here; they decide which context-menu entries are added and whether their actions
	 * run.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * The phase of the blink runnable; it flips on every tick.
	 */
	private boolean blinkVisible = false;


	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();


	int lastRotation = -1;


	/**
	 * -1 means no pending track; refreshPlaylistView and onServiceConnected consume any value of 0
	 * or more.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set false in onCreate; a true value would play row 0 when the list and service are ready.
	 */
	private boolean autoPlayOnLoad;
}
