/*
 * Runs playlist jobs (load from a file, expand into tracks from resource arrays, save to a file)
 * one intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in the status field and in
 * SharedPreferences, so other components can poll it through the static is* helpers. The static
 * currentPlaylist links the jobs: load and expand store their result there, and later expand and
 * save intents read it, so an expand needs a loaded or set playlist first. Cancel intents are
 * caught in onStartCommand on the main thread, which flips the volatile flags and loader/expander
 * state that the worker checks.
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

public class Audio509746_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, read by the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its current value into the error intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so any intent this same instance handles after a
	 * cancel is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced on each load and also on each save, so onDestroy uses status to tell which job the
	 * current object belongs to.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast method can use it.
	 */
	private LocalBroadcastManager localBroadcastManager; 
	
	public Audio509746_PlaylistManager() {
		super("Audio509746_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress,
		// and cancel any running expansion.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			// The loader's state field is set directly; loadPlaylist then sees isCancelled() after
			// load returns and gives back null.
			playlistLoader.state = PlaylistLoader.State.CANCELLED;
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread as each start request arrives, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier intent; the cancel intent is still passed to super
	 * and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If we received a cancel intent, trigger the cancelled flag
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stops the service as a whole, which also triggers onDestroy and its own
				// cancellation checks.
				stopSelf();
			}		
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// Starting to load
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
			// the age check off.
			final long maxage = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
			final Playlist playlist;
			
			// Load playlist if filename given
			if (filename == null || "".equals(filename)) {
				// Both null and empty names end here, and broadcastError omits the filename extra
				// when it is null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				// Leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
				// the loader was cancelled.
				playlist = loadPlaylist(filename, maxage);
			}

			// If cancelled, report it as an error
			if (cancelled || 
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				
				// Checked after the load, so a playlist may already have been passed to
				// AudioService.onPlaylistLoaded and still be reported here as CANCELLED_LOADING.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Broadcast loaded playlist
			if (playlist != null) {
				// This also stores the playlist in currentPlaylist, which is what makes a later
				// EXPAND or SAVE possible.
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(status, filename);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			
			// Starting to expand
			setStatus(PlaylistStatus.EXPANDING);
			
			// Retrieve playlist from memory
			Playlist originalPlaylist = Audio509746_PlaylistManager.currentPlaylist;
			// With no playlist in memory nothing can be expanded; the error carries neither a
			// filename nor an id.
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so every later error broadcast names the playlist that was being expanded.
			String originalPlaylistId = originalPlaylist.id;
			
			// Get some expand options
			final int  filesResId = intent.getIntExtra(
					Audio509746_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int  titlesResId = intent.getIntExtra(
					Audio509746_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int  descriptionsResId = intent.getIntExtra(
					Audio509746_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int  trackTypesResId = intent.getIntExtra(
					Audio509746_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false, but savePlaylist
			// then rejects it and reports ERROR_SAVING.
			final boolean save = 
					(!"".equals(filename)) && intent.getBooleanExtra(
					Audio509746_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
					false);
			
			final Playlist expandedPlaylist;
			
			// Expand the playlist
			
			if (cancelled) {
				// Only a cancel that arrived before this point is seen here; one arriving during
				// expand reaches the expander through cancel() instead.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if (originalPlaylist == null) {
				expandedPlaylist = null;
				
			} else {
				final Resources res = getResources();
				// A missing res id extra (0) fails the expansion.
				if (res == null || filesResId == 0 || titlesResId == 0
						|| descriptionsResId == 0 || trackTypesResId == 0) {
					expandedPlaylist = null;
				} else {

					// Stored in the field before expanding so onStartCommand and onDestroy can
					// cancel it from the main thread mid-expansion.
					playlistExpander =
							new PlaylistExpander(
									originalPlaylist.id, originalPlaylist.name);
					if (playlistExpander == null) {
						expandedPlaylist = null;
					} else {
						final String[] trackfiles = 
								res.getStringArray(filesResId);
						final String[] trackTitles =
								res.getStringArray(titlesResId);
						final String[] trackDescriptions =
								res.getStringArray(descriptionsResId);
						final String[] trackTypes =
								res.getStringArray(trackTypesResId);
						
						// Apply the playlist's options:
						playlistExpander.folder = 
								originalPlaylist.folder;
						playlistExpander.expansionMode = 
								originalPlaylist.expansionMode;						
						playlistExpander.shuffleMode = 
								originalPlaylist.shuffleMode;
						playlistExpander.repeatMode =
								originalPlaylist.repeatMode;
						
						
						expandedPlaylist = 
							playlistExpander.expand(
									trackfiles,
									trackTitles, 
									trackDescriptions, trackTypes).build();
					}
				}
			}
			
			
			// If the expansion was cancelled, report it as an error
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				
				// A cancelled expansion wins even if expand still returned a playlist, so nothing
				// is broadcast or saved as expanded.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else {
				// Broadcast expanded playlist
				if (expandedPlaylist != null) {
					// Order matters: AudioService is told first, then the broadcast makes the
					// result the currentPlaylist, and only then is it saved, which moves status on
					// to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {
			
			// Starting to save
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in memory; when nothing is, savePlaylist reports ERROR_SAVING.
			final Playlist playlist =
				Audio509746_PlaylistManager.currentPlaylist;
			final String saveFilename =
				intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, saveFilename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other path returns
	 * null and sets the status that explains why, except cancellation, which leaves LOADING for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		long now;
		long age;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		} else {
			try {
				// The time is taken before loading, so the time the load takes is not counted in
				// the age.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled()) {
					return null;
				}
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				age = now - playlistLoader.savedTimeMillis;
				// With maxage 86,400,000 (one day) and a file saved 7,200,000 ms ago, age is
				// within range and the result is FRESH; a saved time in the future gives a
				// negative age and STALE unless maxage is 0 or less.
				if (maxage <= 0 || (age >= 0 && age <= maxage)) {
					Playlist playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to AudioService
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
	}
	
	/**
	 * A successful save returns early; every failure (null playlist, null or empty name,
	 * IOException) falls through to the single ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistLoader field; onDestroy skips cancelling it because status is
			// SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Callers set the status before broadcasting, since broadcastError reads it from the field.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		persistStatus(KEY_STATUS, playlistStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus playlistStatus) {
		final SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = 
					settings.edit();
			if (editor != null) {
				// The enum name is stored so readStatusPreference can turn it back with valueOf.
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously, so the new status is visible to readStatusPreference as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
	 * for a string that is not a PlaylistStatus name, which setStatus never writes.
	 */
	static PlaylistStatus readStatusPreference(ContextWrapper context) {

		// Default status is unknown. 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get status from the local cache
		final SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				final String statusString =
						settings.getString(KEY_STATUS, 
								PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * The stored status stays at its last value until the next setStatus, so these helpers reflect
	 * the most recent step, not whether a job is live.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			Audio509746_PlaylistManager.readStatusPreference(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			Audio509746_PlaylistManager.readStatusPreference(context);
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
				Audio509746_PlaylistManager.readStatusPreference(context);
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Max age 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio509746_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistLoaded (
		Playlist playlist, String filename) {
		
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers can read it via getCurrentPlaylist; playlist must not be
		// null, since its id is read.
		Audio509746_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(
			PlaylistStatus status, String filename) {
		
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status reaches receivers as its enum name string under a private extra key.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio509746_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
    private static final String PREFS_NAME = 
			"com.mivorio.dev794332.app950418.Audio509746.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
       
	// Actions:
	public static final String ACTION_LOAD = 
			Audio509746_PlaylistManager.getActionPrefix() + 
			"action.LOAD";
	public static final String ACTION_EXPAND = 
			Audio509746_PlaylistManager.getActionPrefix() + 
			"action.EXPAND";
	public static final String ACTION_SAVE = 
			Audio509746_PlaylistManager.getActionPrefix() + 
			"action.SAVE";
	public static final String ACTION_CANCEL = 
			Audio509746_PlaylistManager.getActionPrefix() + 
			"action.CANCEL";
	
	// Broadcast actions:
	public static final String ACTION_PLAYLIST_LOADED =
			Audio509746_PlaylistManager.getActionPrefix() + 
			"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			Audio509746_PlaylistManager.getActionPrefix() + 
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			Audio509746_PlaylistManager.getActionPrefix() +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			Audio509746_PlaylistManager.getActionPrefix() +
			"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = 
			Audio509746_PlaylistManager.getActionPrefix() + 
			"broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS";
	
	// Load intent extras
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME";
	
	// Load intent optional extras
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Loaded or expanded intent extras
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID";

	// Expand intent extras; without any of the four res ids the expansion fails
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.";
	}

}
