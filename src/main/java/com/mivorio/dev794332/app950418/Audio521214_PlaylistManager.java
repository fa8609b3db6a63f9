/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through in-process local broadcasts. onHandleIntent
 * dispatches on the intent action to loadPlaylist, expandPlaylist and savePlaylist, which drive a
 * Playlist.PlaylistLoader and a Playlist.PlaylistExpander held in fields. A successful load or
 * expansion replaces the static current playlist, and a later expand or save works on it, so one
 * of them must succeed first. Every status change goes through setStatus, which also commits the
 * status to shared preferences so other components can poll it with the static helpers. Cancel
 * requests arrive on the main thread through onStartCommand and flag the running loader and
 * expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521214_PlaylistManager extends IntentService {
	 /**
	  * These fields are volatile because the worker thread writes them while onStartCommand and
	  * onDestroy read them on the main thread.
	  */
	 volatile private PlaylistStatus status;
	 volatile private Playlist.PlaylistLoader loader;
	 volatile private Playlist.PlaylistExpander expander;
	 /**
	  * This flag is set on the main thread by a cancel intent and checked by the worker between
	  * steps. Nothing in this class sets it back to false.
	  */
	 volatile private boolean cancelled;
	 private LocalBroadcastManager broadcastManager;
	 /**
	  * The field is static, so the last loaded or expanded playlist outlives this service instance
	  * and is shared with callers through the getter and setter.
	  */
	 static private Playlist currentPlaylist;
	
	public Audio521214_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio521214_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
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
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish. Otherwise a loader that is still running or pending is marked
		// cancelled, so the worker's next isCancelled check ends the load.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			String action = intent.getAction();
			// The cancel is handled here rather than in onHandleIntent, because the worker would
			// only see it after the current job ends. The intent is still queued by super and
			// reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, a playlist saved up to one day ago counts as fresh. A
			// value of 0 or less accepts any age.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the load returns, so a cancelled load reports
			// CANCELLED_LOADING instead of the status that loadPlaylist left.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see the new one.
					Audio521214_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}
			
			// This point is reached when loadPlaylist returned null without a cancel. EXTRA_STATUS
			// then carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
			
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			
			Playlist newPlaylist = null;

			// A missing resource ID defaults to 0. All four are read before the cancel check.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;
			// A null filename passes this test, so the flag is read. savePlaylist then rejects the
			// null name and reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null)
				newPlaylist = this.expandPlaylist(this.getResources(), playlist, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);
			
			// The expander is cancelled from the main thread while expand runs, so this check
			// follows the call.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told first, then the static playlist is replaced and
				// listeners are notified. The save, if asked for, comes last, so a save failure
				// does not undo the expansion.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// after expanding the playlist, broadcast a message to let listeners know
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio521214_PlaylistManager.currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding)
					this.savePlaylist(newPlaylist, filename);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist so that onDestroy leaves the loader alone during
			// the save.
			setStatus(PlaylistStatus.SAVING);

			this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. Except on cancel,
	 * status records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// The field is replaced, not kept local, so that onStartCommand and onDestroy can reach
		// the running loader to cancel it.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();

				this.loader.load(this, filename);
				if (this.loader.isCancelled())
					return null;

				if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// For example, with a one-day limit, a playlist saved two hours ago gives an age
				// of 7,200,000 ms, which is within 86,400,000 ms and counts as FRESH. A saved time
				// later than now gives a negative age and counts as STALE, unless the limit is 0
				// or less.
				long loaderAge = now - this.loader.savedTimeMillis;
				if (maxAgeMillisecs <= 0 || loaderAge >= 0 && loaderAge <= maxAgeMillisecs) {
					result = this.loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors so that receivers can tell a
				// first run from a broken file.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}

	/**
	 * Builds a new playlist from four string-array resources and copies the folder and modes
	 * from the current one. Returns null when playlist or resources is null.
	 */
	private Playlist expandPlaylist(Resources resources, Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		String files[], titles[], descriptions[], trackTypes[];

		if (playlist == null)
			return null;

		files = titles = descriptions = trackTypes = null;

		if (resources != null) {
			// The new expander keeps the source playlist's id and name, and the four copied
			// settings below carry its folder and modes over.
			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

			if (this.expander != null) {
				files = resources.getStringArray(filesResId);
				titles = resources.getStringArray(titlesResId);
				descriptions = resources.getStringArray(descriptionsResId);
				trackTypes = resources.getStringArray(trackTypesResId);

				this.expander.folder = playlist.folder;
				this.expander.expansionMode = playlist.expansionMode;
				this.expander.shuffleMode = playlist.shuffleMode;
				this.expander.repeatMode = playlist.repeatMode;

				result = this.expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no current playlist, fails at once with ERROR_SAVING and an
		// error broadcast carrying the filename.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a fresh loader that replaces the field, so onDestroy's checks
		// then refer to this save.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;

		try {
			this.loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a poller reading the preference right after sees the new
		// value.
		writeStatusPreference("STATUS", status);
	}

	private void writeStatusPreference(String key, PlaylistStatus value) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatusPreference(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			// The stored string goes through valueOf, so a value that is not a PlaylistStatus
			// constant name throws IllegalArgumentException. With no stored key, the result is
			// UNKNOWN.
			if (preferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatusPreference(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatusPreference(contextWrapper);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatusPreference(contextWrapper);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio521214_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so a load started through this intent
		// accepts a saved playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return result;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always included. Filename and playlist id are added only when
		// known, so receivers must allow for either being missing.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);				
	}
	
	public static String getActionPrefix() {
		// Exposes the prefix so that receivers can match or build the action and broadcast names
		// below.
		return ACTION_PREFIX; 
	}

	/**
	 * This is the shared-preferences file that holds only the STATUS key, written by setStatus and
	 * read by readStatusPreference.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev794332.app950418.Audio521214.PlaylistManager";

	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app950418.Audio521214.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The extra keys use a prefix different from the actions and broadcasts, so they are not built
	 * from ACTION_PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID";
}
