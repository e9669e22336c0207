package com.galrivio.idresabkrquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for processing playlists asynchronously.
 * The results are published as local broadcasts and the current status is
 * stored in shared preferences.
 * 
 * Actions:<br/>
 * <ul>
 * <li>LOAD: Loads a playlist from a file.</li>
 * <li>EXPAND: Expands the current playlist with the files, titles, descriptions and track types
 * given as resource arrays, and optionally saves it afterwards.</li>
 * <li>SAVE: Saves the current playlist to a file.</li>
 * <li>CANCEL: Cancels loading or expanding a playlist</li>
 * </ul>
 */
public class Audio133442_PlaylistManager extends IntentService {
    /** 
     * Describes the operations performed by a PLAYLIST_MANAGER 
     */
    public static final String
    		ACTION_LOAD_PLAYLIST     = 
    				"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.LOAD",
            ACTION_SAVE_PLAYLIST     = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.SAVE",
            ACTION_EXPAND_PLAYLIST  = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.EXPAND",
            ACTION_CANCEL_LOADORSAVE = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.action.CANCEL";
    
    /**
     * Describes the notifications sent by the PlaylistManager when it has 
     * loaded, expanded or saved a playlist, or could not load one. 
     */
    public static final String 
    		BROADCAST_PLAYLIST_LOADED     = 
    				"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED   = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED      = 
            		"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A notification sent by the PlaylistManager when an error occurs or an 
     * operation is cancelled.
     */
    public static final String
    		BROADCAST_ERROR               = 
    				"com.galrivio.idresabkrquran.Audio133442.PlaylistManager.broadcast.ERROR";
      
    /**
     * Extras of the requests and broadcasts. 
     */
    public static final String
    		EXTRA_FILENAME           = 
    				"com.galrivio.idresabkrquran.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS  = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS             = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID        = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extras that can be included in an EXPAND intent. 
     */
    public static final String
    		EXTRA_FILES_RES_ID         = 
    				"com.galrivio.idresabkrquran.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID        = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID  = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID   = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = 
            		"com.galrivio.idresabkrquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * The preferences file where this object stores information.
	 */
    private static final String 
    		SYNCHRONIZE_PREFERENCES_NAME    = 
    				"com.galrivio.idresabkrquran.Audio133442.PlaylistManager",
            SYNCHRONIZE_PREFERENCES_KEY     = "STATUS";
        
    /**
     * The default max age of a loaded playlist is 24 hours.
     */
    private static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    
    /**
     * The playlist that is obtained by loading or by expanding a playlist. 
     * This playlist becomes the current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Stores and retrieves playlists.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    
    /**
     * This field is used to expand a playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Whether the process has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The broadcast manager. This object lets us publish local messages.
     */
    private LocalBroadcastManager broadcaster;
    
	/**
	 * The status of this playlist manager. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * An empty constructor. This constructor is required by Android.
	 */
    public Audio133442_PlaylistManager() {
        // The name labels the worker thread; IntentService runs onHandleIntent there, one intent
        // at a time.
        super("Audio133442_PlaylistManager");
    }

    /**
     * Create this service's load playlist intent for a file, without an age limit.
     * @param context
     * @param filename
     * @return Returns an intent that starts this service and loads a playlist from the 
     * specified file.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
        					       null, 
        					       context, 
        					       Audio133442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check; leaving the extra out gives the 24-hour
        // default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename A non-empty string
     * @param playlistMaxAgeMillis The maximum age of the stored playlist in milliseconds. If the
     * stored playlist is older or its time lies in the future, the status is set to STALE and no
     * playlist is returned. A value of 0 or less indicates there is no such limit.           
     * @return Returns the loaded playlist or null.
     */
	private Playlist loadPlaylist(final String filename,
                                  final long playlistMaxAgeMillis) {
		// Initialize the playlist as being null.
		Playlist playlist = null;
		
		// initialize the playlist store.
        playlistStore = new Playlist.PlaylistFile();
        
        if(playlistStore != null) {
        	PlaylistStatus s;
        	// FileNotFoundException must stay ahead of its superclass IOException; the reverse
        	// order does not compile.
        	try {
        		// Taken before open, so the time spent opening does not count toward the age.
        		long now = System.currentTimeMillis();      
                playlistStore.open(this, filename);
                // A cancelled open returns null and leaves the status to the caller; a failed one
                // ends as ERROR_LOADING.
                if(!playlistStore.isCancelled() &&
                   !playlistStore.hasFailed()) {   
                	// Determine whether the stored playlist is fresh or stale.
                	long age = now - playlistStore.timestamp;
                    
                	// A negative age means the timestamp lies in the future. Example: a limit of
                	// 86,400,000 and a file 25 hours old give STALE, and the playlist is never
                	// read.
                	if(playlistMaxAgeMillis > 0L && 
                	   (age < 0L || age > playlistMaxAgeMillis)) {
                		// set the status to stale.
                		setStatus(PlaylistStatus.STALE);
                		return playlist;
                	}
                	// Load the entire playlist.
                	playlist = playlistStore.readPlaylist(this);
                	// FRESH is stored before the playlist is handed to AudioService.
                	setStatus(PlaylistStatus.FRESH);
                	// Send the playlist to the audio service.
                	AudioService.setLoadedPlaylist(playlist);
                } else if(playlistStore.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }            
                // Status is set after the catches only when an exception was thrown.
                return playlist;
        	} catch (FileNotFoundException e1) {
        		s = PlaylistStatus.NOT_FOUND;
        	} catch (IOException e) {
				e.printStackTrace();
        		s = PlaylistStatus.ERROR_LOADING;
			}
        	// Set the status.
        	setStatus(s);
        }
        // return the playlist.
        return playlist; 
	}
    
    /**
     * Get the current status of the playlist manager from shared preferences.  
     * @param context
     * @return The stored status or UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	// Initialize the status.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This is the same file that setStatus writes.
    	SharedPreferences settings = 
    			context.getSharedPreferences(SYNCHRONIZE_PREFERENCES_NAME, 
    										 Context.MODE_PRIVATE);
	    if(settings != null) {
	       if(settings.contains(SYNCHRONIZE_PREFERENCES_KEY)) {
	    	   String strStatus = 
	    			   settings.getString(SYNCHRONIZE_PREFERENCES_KEY, 
	    					              PlaylistStatus.UNKNOWN.name());
	    	   // valueOf throws IllegalArgumentException for a stored name that is not a
	    	   // PlaylistStatus constant.
	    	   status = PlaylistStatus.valueOf(strStatus);
	       }
	    }
        return status;
    }
    
	/**
	 * Returns the preferences name.
	 * @return A non-empty String.
	 */
	public static String getPreferencesName() {
		// Because of the trailing dot, this is not the exact name passed to getSharedPreferences
		// here.
		return SYNCHRONIZE_PREFERENCES_NAME + ".";
	}

	/**
	 * Sets the current playlist to a given playlist. 
	 * @param playlist A non-null playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives this service instance and is shared with every caller
		// in the process.
		Audio133442_PlaylistManager.currentPlaylist = playlist;
	}
	
    /**
     * Saves a given playlist to a specified file. 
     * @param playlist A non-null Playlist
     * @param filename A non-empty string specifying the file.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Rejected input still broadcasts an error, which carries the filename unless it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be stored before saving: onDestroy leaves the store running while this
        // status holds.
        setStatus(PlaylistStatus.SAVING);
        // create the playlist store from the playlist.
        playlistStore = new Playlist.PlaylistFile(playlist);
        // If the playlist store could not be created, return.
        if(playlistStore == null) return;
        try {
			playlistStore.save(this, filename);
			// SAVED and the broadcast follow only a save that returned without an exception.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
    }
    
    /**
     * Set the current status of this playlist manager and store it in the preferences. 
     * @param status Any status value.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
        // Every change is committed synchronously, so readStatus in other components sees it at
        // once.
        saveStatusPreference(SYNCHRONIZE_PREFERENCES_KEY, status);
    }
    
    /**
     * Broadcast a notification to our receiver that the playlist has been saved.
     */
	private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Set a stored string for a given key in the stored preferences.
     * @param key The key to set.
     * @param value The value to set.
     */
    private void saveStatusPreference(final String key, 
    								  final PlaylistStatus value) {
    	SharedPreferences settings = 
                this.getSharedPreferences(SYNCHRONIZE_PREFERENCES_NAME, 
                						  Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if(editor != null) {
        		editor.putString(key, value.name());   
        		editor.commit();
        	}    
        }
    }
    
    /**
     * Broadcast an error notification to our receiver.
     * @param filename The filename associated with the action or null.
     * @param playlistId The playlist id or null. If it is null, then the intent will not 
     * include EXTRA_PLAYLIST_ID.
     */
    private void broadcastError(final String filename, 
                                final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
        // Carries whatever status was set just before the call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	/**
	 * Return a boolean value indicating whether this playlist manager is expanding.
	 * @param context
	 * @return A boolean value: True if the playlist manager is expanding. False otherwise.
	 */
    static boolean isExpanding(final ContextWrapper context) {
    	// These checks read the preferences, not the field, so they work without a running service
    	// and report the last committed status.
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Return a boolean value indicating whether this playlist manager is loading or expanding.
	 * @param context
	 * @return A boolean value: True if the playlist manager is loading or expanding. False otherwise.
	 */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || 
    	       status == PlaylistStatus.EXPANDING;
    }    
    
	/**
	 * Return a boolean value indicating whether this playlist manager is saving or expanding.
	 * @param context
	 * @return A boolean value: True if the playlist manager is saving or expanding. False otherwise.
	 */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || 
    	       status == PlaylistStatus.EXPANDING;
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcaster is ready for every
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Unless the playlist is being saved, cancel the playlist store's work.
    	if(status != PlaylistStatus.SAVING) {
    		// While the status is SAVING the store is not cancelled, so a save in progress can
    		// finish; otherwise only a loading or saving store is cancelled.
    		if(playlistStore != null) {
    			if(playlistStore.isPending() ||
    			   playlistStore.isRunning()) {
        			playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
    			}
    		}
    	}
    	// The expander is cancelled whenever it has started or is expanding, whatever the status.
    	if(playlistExpander != null &&
           (playlistExpander.isPending() ||
            playlistExpander.isRunning())) {
    		playlistExpander.cancel();
        }
    	super.onDestroy();
    }
    
    /**
     * Called when this service is started. The request we handle depends on the action specified in
     * the intent that initiated the request. This request either loads a playlist from a file, 
     * saves the current playlist to a file, expands the current playlist from resource arrays, 
     * or cancels an operation.
     * @param intent The intent describing the request. 
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// LOADING is stored before validation, so an empty or missing filename still moves
            	// LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default; createLoadIntent passes 0 to disable
                // the check.
                final long playlistMaxAgeMillis = 
                			  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                								  MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = 
                        loadPlaylist(filename, playlistMaxAgeMillis);
                // Checked after the blocking load: a cancel flag set from onStartCommand, or a
                // cancelled store or expander, overrides any loaded result.
                if(cancelled || 
                   (playlistStore != null && 
                    playlistStore.isCancelled()) ||
                   (playlistExpander != null && 
                    playlistExpander.isCancelled())) {
                   	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }          
                // The broadcast status is then STALE, NOT_FOUND or ERROR_LOADING.
                if(playlist == null) {
                	// The playlist could not be loaded. 
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {      
                	if(playlist != null) {
                		// Send the notification.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                        // currentPlaylist is replaced only on success, before its id goes into the
                        // broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                        						 currentPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) { 
            	// EXPANDING is stored before checking for a current playlist; readers see it until
            	// one of the end states below replaces it.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Get the current playlist. It must be non-null for this 
            	// operation to proceed.
            	Playlist originalPlaylist = currentPlaylist;
            	
            	Playlist playlist = null;
            	if(originalPlaylist != null) {
            		String playlistId = originalPlaylist.id;
        	    	String filename = null;
        	    	
                	int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = 
    					!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources = null;
                    if(cancelled) {               	
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, originalPlaylist.id); 
                    	return;
                    } else {
                    	if(originalPlaylist != null) {
                            // Get the playlist to expand.
                        	resources = this.getResources();
    	                    if(resources != null) {
    	                    	this.playlistExpander = 
    	                    			new Playlist.PlaylistBuilder(originalPlaylist.id,
    	                    					                      originalPlaylist.title);
    	                    	if(playlistExpander != null) {	
    	                    		String[] files = 
    	                    				resources.getStringArray(filesResId);
    	                    		String[] titles = 
    	                    				resources.getStringArray(titlesResId);
    	                    		String[] descriptions = 
    	                    				resources.getStringArray(descriptionsResId);
    	                    		String[] trackTypes = 
    	                    				resources.getStringArray(trackTypesResId);
    	                    		// Distributor, tag caption, title style and selection interval
    	                    		// are copied from the current playlist onto the expander
    	                    		// before expanding.
    	                    		Playlist.PlaylistBuilder expander = this.playlistExpander;
                                	expander.distributorId = originalPlaylist.distributorId;
                                	expander.tagCaption = originalPlaylist.tagCaption;
                                	expander.titleStyle = originalPlaylist.titleStyle;
                                	expander.selectionInterval = originalPlaylist.selectionInterval;
                                	// Expand the playlist.
                    	    		playlist = 
                    	    				expander.addTracks(files, 
                    	    								titles, 
                    	    								descriptions, 
                    	    								trackTypes).build();
                            	}
    	                    }
                        }
                    }   

                    // Cancellation is checked before success, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if(cancelled || (playlistExpander != null && 
                       playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId); 
                    	return;
                    }
                    if(playlist != null) {
        	    		// Successfully expanded the playlist.
        	    		setStatus(PlaylistStatus.EXPANDED);  
        	    		
        	    		AudioService.setExpandedPlaylist(playlist);
        	    		
        	    		// Send the notification.
        	    		if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                            // The expanded playlist replaces currentPlaylist, so a later SAVE
                            // writes it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    				 currentPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}
        	    		
        	    		// Saving runs after the EXPANDED broadcast and moves the status on to
        	    		// SAVING, then SAVED or ERROR_SAVING.
        	    		if(saveAfterExpanding) {
	    	                // Also save the playlist to the file.
	    	                savePlaylist(playlist, filename);
                    	}
            	    } else {
            	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    	broadcastError(null, playlistId);  
            	    	return;
            	    }
            	} else {
            		// With no current playlist, the error broadcast carries neither a filename nor
            		// an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// savePlaylist sets SAVING again; a null currentPlaylist or an empty filename ends
            	// as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio133442_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL_LOADORSAVE.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, 
    		                  final int flags, 
    		                  final int startId) {
    	// If the intent's action is CANCEL_LOADORSAVE, then cancel the current loading or expanding.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be busy in
            // onHandleIntent, so cancelling here takes effect at once instead of waiting behind
            // the running job.
            if (ACTION_CANCEL_LOADORSAVE.equals(action)) {
            	// set the cancelled flag.
            	cancelled = true;
            	// if playlist store is not null, cancel it.
            	if(playlistStore != null) {
            		// playlistStore is volatile, so this reaches the instance the worker is
            		// currently using.
            		playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
            	}
            	// if playlist expander is not null, cancel it.
            	if(playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// stop this service.
            	this.stopSelf();
            }
        }
    	// The cancel intent is still queued through super; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }   
}
