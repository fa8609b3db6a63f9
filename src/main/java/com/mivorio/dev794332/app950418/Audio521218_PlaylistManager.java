/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with
 * PLAYLISTMANAGER_BROADCAST_PREFIX. A load reads a saved playlist through a PlaylistLoader and
 * rejects it as STALE when it is older than the allowed age. An expand builds a fuller playlist
 * from four string-array resources through a PlaylistExpander, and a save writes a playlist back
 * through a PlaylistLoader. The last loaded or expanded playlist is kept in a static field, so an
 * expand or save needs an earlier load or expand to have filled it. Each status change is also
 * committed to private shared preferences, and a CANCEL intent is seen in onStartCommand on the
 * main thread, which flags the running work through volatile fields the worker checks.
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev794332.app950418.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app950418.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521218_PlaylistManager extends IntentService {

	private final static String PACKAGE_PREFIX = "com.mivorio.dev794332.app950418.";
	private final static String PLAYLISTMANAGER_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	/**
	 * INSTANCE_NAME is also the shared-preferences file name used by persistStatus and
	 * readStatusPreference, so changing it makes any status stored under the old name unreadable
	 * here.
	 */
	private final static String INSTANCE_NAME = PACKAGE_PREFIX + "Audio521218.PlaylistManager";
	private final static String INSTANCE_PREFIX = INSTANCE_NAME + ".";
	
	/**
	 * onHandleIntent acts on these actions, except ACTION_CANCEL, which is acted on in
	 * onStartCommand before the intent is queued.
	 */
	public final static String ACTION_LOAD = INSTANCE_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = INSTANCE_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = INSTANCE_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = INSTANCE_PREFIX + "action.CANCEL";
	
	/**
	 * Every result broadcast action is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	public final static String PLAYLISTMANAGER_BROADCAST_PREFIX = INSTANCE_PREFIX + "broadcast.";

	// broadcast extras:
	public final static String EXTRA_STATUS = PLAYLISTMANAGER_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILENAME = PLAYLISTMANAGER_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_PREFIX + "extra.PLAYLIST_ID";

	// input extras 
	public final static String EXTRA_FILES_RES_ID = PLAYLISTMANAGER_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Milliseconds a saved playlist may age before a load reports it STALE; without the extra one
	 * day is allowed, and 0 or less accepts any age.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Written only through setStatus, which persists it too; volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL intent and not cleared afterwards, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio521218_PlaylistManager() {
		super("Audio521218_PlaylistManager");
	}

	/**
	 * Static, so it outlives this service: LOAD and EXPAND replace it on success, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio521218_PlaylistManager.currentPlaylist = currentPlaylist;	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return INSTANCE_PREFIX;
	}

	@Override
	  public void onCreate() {
	    super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	  }

	@Override
	public void onDestroy() {
		// A save also runs through playlistLoader, so the loader is only cancelled when the status
		// is not SAVING; a pending or running save is left alone here.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistLoader != null) && ((this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
				this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
		}

		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while an earlier request is still
		// being handled on the worker thread.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;

			if (this.playlistLoader != null) { 
				this.playlistLoader.state = PlaylistLoader.State.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}

			stopSelf();
		}

	    // The cancel intent is still passed on and queued, and reaches onHandleIntent, where its
	    // branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
        	this.setStatus(PlaylistStatus.LOADING);
        	
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename ends the load as ERROR_LOADING before any loader is
            // created.
            if ((filename == null) || ("".equals(filename))) {
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
        		this.broadcastError(filename, null);
            	return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a cancel that arrived during the load wins
            // over any result and the playlist is not made current.
            if (
            	this.cancelled ||
            	((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
            	((this.playlistExpander != null) && this.playlistExpander.isCancelled())
            ) {
            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        		this.broadcastError(filename, null);
        		return;
            }
            
            // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status rides in
            // EXTRA_STATUS so receivers can tell them apart.
            if (playlist == null) {
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            this.broadcaster.sendBroadcast(broadcastIntent);
            	
            	return;
            }

            if ((playlist != null)) {
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            // The loaded playlist becomes the input for a later EXPAND or SAVE.
	            setCurrentPlaylist(playlist);
	            
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            this.broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it fails
        	// at once as ERROR_EXPANDING.
        	final Playlist playlist = getCurrentPlaylist();
        	if (playlist == null) {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        		return;
        	}
        	final String playlistId = playlist.id;
        	// Each array resource id defaults to 0 when absent, so callers must supply all four.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving needs the flag and a filename that is not empty; a null filename with the
        	// flag set still reaches savePlaylist, which reports ERROR_SAVING.
        	final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlist.id);
        		return;
            }
            else if (playlist != null) {
            	final Resources resources = this.getResources();
            	if (resources != null) {
                	this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name); 
                	if (this.playlistExpander != null) {
	                    final String[] filenames = resources.getStringArray(filesResId);
	                    
	    	    		final String[] titles = resources.getStringArray(titlesResId);
	                    
	    	    		final String[] descriptions = resources.getStringArray(descriptionsResId);
	    	    		
	    	    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    
	    	    		// The expander is built from id and title only, so the folder and modes
	    	    		// is copied here.
	    	    		this.playlistExpander.folder = playlist.folder;
                    	this.playlistExpander.expansionMode = playlist.expansionMode;
						this.playlistExpander.shuffleMode = playlist.shuffleMode;
						this.playlistExpander.repeatMode = playlist.repeatMode;
	                    
                    	// playlistExpander is assigned before expand runs, so a CANCEL arriving
                    	// meanwhile reaches this expander through onStartCommand.
                    	expandedPlaylist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();

            		}
            	}
            }
            
            // A cancelled expander outranks a built result, so a playlist finished after a cancel
            // is dropped and reported as CANCELLED_EXPANDING.
            if (
            	((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) 
            ) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
            	this.setStatus(PlaylistStatus.EXPANDED);
            	
            	// AudioService receives the expanded playlist.
            	AudioService.onPlaylistExpanded(expandedPlaylist);

            	if (expandedPlaylist != null) {
    	        	Intent broadcastIntent = new Intent();
    	        	broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	            // The expanded playlist replaces the current one before the broadcast goes
    	            // out, so receivers calling getCurrentPlaylist see it.
    	            setCurrentPlaylist(expandedPlaylist);

    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	            this.broadcaster.sendBroadcast(broadcastIntent);
                }
            	
            	// The save runs only after PLAYLIST_EXPANDED was sent, moving the status on to
            	// SAVING and then SAVED or ERROR_SAVING.
            	if (saveAfterExpanding) {
            		this.savePlaylist(expandedPlaylist, saveFilename);
            	}
            }
            else {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again after its null and empty checks, and reports
        	// ERROR_SAVING when there is no current playlist.
        	this.setStatus(PlaylistStatus.SAVING);
        	
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its saved
	 * time lies within maxAgeMillis; otherwise null, with the reason in status except after a
	 * cancel, which the caller detects itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
			this.playlistLoader = new PlaylistLoader();

			Playlist playlist = null;
			if (this.playlistLoader != null) {
		    	try {
			    	// now is taken before load, so the time spent reading does not count toward
			    	// the playlist's age.
			    	final long now = System.currentTimeMillis();
			    	this.playlistLoader.load(this, filename);
			    	
			    	if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.isFailed())) {
		    			// nothing loaded; a file that is no playlist is a load error
			    		if (this.playlistLoader.isFailed()) {
			    			this.setStatus(PlaylistStatus.ERROR_LOADING);
			    		}
			    	}
			    	else {
			    		final long age = now - this.playlistLoader.savedTimeMillis;
			    		// With maxAgeMillis 86,400,000 (one day) and a playlist saved 90,000,000
			    		// ms before now, age exceeds the limit and the load is STALE; a negative
			    		// age, from a saved time later than now, is STALE too.
			    		if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				        	this.setStatus(PlaylistStatus.STALE);
			    		}
			    		else {
				        	playlist = this.playlistLoader.toPlaylist(this);

				        	this.setStatus(PlaylistStatus.FRESH);
				        	// cache it for fast access down the track:
							AudioService.onPlaylistLoaded(playlist);
			    		}
			    	}
		    	}
		    	catch (final FileNotFoundException e) {
		    		// FileNotFoundException is caught before its parent IOException, so a missing
		    		// file is NOT_FOUND rather than ERROR_LOADING.
		    		this.setStatus(PlaylistStatus.NOT_FOUND);
		    	}
		    	catch (final IOException e) {
		    		e.printStackTrace();
		    		this.setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			}
		
			return playlist;
	}
	
	/**
	 * Writes playlist to filename through a new PlaylistLoader wrapping it, then sends
	 * PLAYLIST_SAVED, or an ERROR broadcast with status ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (
			(playlist == null) ||
    		(filename == null) ||
    		("".equals(filename))
		) {
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    		
    		return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader means a CANCEL now acts on this saver rather than on an earlier
		// loader.
		this.playlistLoader = new PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		
		try {
			this.playlistLoader.save(this, filename);

			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		}
		catch (final IOException e) {
			e.printStackTrace();
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
		}
	}
	
    /**
     * Keeps the in-memory status and its persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	this.persistStatus("STATUS", status);
    }
    
	private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(INSTANCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // commit writes synchronously on the calling thread, so the stored status is
                // current before the broadcast that follows each setStatus call.
                editor.commit();
            }
        }
	}
	
    /**
     * Reads the status last committed by any instance, or UNKNOWN when none was ever stored;
     * valueOf needs an exact constant name, which setStatus always stores.
     */
    static PlaylistStatus readStatusPreference(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        final SharedPreferences settings = contextWrapper.getSharedPreferences(INSTANCE_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
        	final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
	
    /**
     * These checks read the committed status rather than a running service, and that value stays
     * in place after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatusPreference(contextWrapper);
    	
		return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatusPreference(contextWrapper);
    	
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatusPreference(contextWrapper);
    	
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
	
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent i = new Intent(ACTION_LOAD, null, context, Audio521218_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);

    	// a max age of 0 accepts the saved playlist whatever its age
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return i;
    }
    
    private void broadcastSaved(final String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sends ERROR with the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
		if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
}
