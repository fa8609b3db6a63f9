package com.mivorio.dev794332.app950418;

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Status is kept both in a field and in shared preferences, so
 * other components can read it through readStatusPreference.
 */
public class Audio509749_PlaylistManager extends IntentService {
	// Action codes
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// Result codes
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Parameters
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Default max age: 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Sends the results as local broadcasts
	private LocalBroadcastManager broadcaster;

	// Current playlist shared with the rest of the app
	private static Playlist currentPlaylist;

	// Local playlist loader that may be canceled on demand
	private volatile Playlist.PlaylistLoader loader;

	// Playlist expander that may be canceled on demand
	private volatile Playlist.PlaylistExpander expander;

	// Set once a cancel request was received
	private volatile boolean cancelled;

	// Track current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio509749_PlaylistManager() {
		super("Audio509749_PlaylistManager");
	}

	/**
	 * currentPlaylist is static, so it outlives any one service instance. Expand and save read it,
	 * and successful load and expand broadcasts replace it.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver created by savePlaylist, so it is left
		// alone and the write can finish.
		if (status != PlaylistStatus.SAVING) {
			// If there is a playlist load going on try and stop it as
			// it's blocking
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel can
		// reach a load or expansion already running in onHandleIntent. That is why these fields
		// are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset, so any later load or expansion handled by this same
				// instance is reported as cancelled.
				cancelled = true;
				// If there is a playlist load going on try and stop it as
				// it's blocking
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				// If there is a playlist expansion going on try and stop it as
				// it's blocking
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}			
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age defaults to 86,400,000 ms (1000*60*60*24, one day). A value of 0 or less
				// accepts any age.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, without touching the
				// disk.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Playlist loads can be canceled by a request from the caller to
				// destroy this service
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					// The not-loaded broadcast carries the status left by loadPlaylist, such as
					// STALE or NOT_FOUND.
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get pre-loaded current playlist
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = playlist.id;
				// Each res id extra must name a string array. Resources.getStringArray throws
				// NotFoundException for an unknown id, including the default 0.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources resources;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						files = resources.getStringArray(files_res_id);
						titles = resources.getStringArray(titles_res_id);
						descriptions = resources.getStringArray(descriptions_res_id);
						trackTypes = resources.getStringArray(track_types_res_id);
						expander.folder = playlist.folder;
						expander.expansionMode = playlist.expansionMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Playlist expansions can be canceled by a request from the caller to
				// destroy this service
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// EXPANDED is set before the optional save, which then moves status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Get pre-loaded current playlist
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do, cancelling is handled in onStartCommand()
			}			
		}
	}

	/**
	 * Load a playlist from local disk file
	 * @param filename Name of file on local disk containing stored playlist
	 * @param max_age_millisecs Maximum age of the loaded playlist in milliseconds
	 * @return Loaded playlist, or null if it was not loaded or is too old
	 */
	private Playlist loadPlaylist (String filename, long max_age_millisecs) {
		Playlist playlist = null;
		// Initialize the loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				// Load playlist from local disk
				loader.load(this, filename);
				// Unless the load was cancelled or failed, only use the playlist
				// when it is within the max age (a max age of 0 or less means any age)
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a playlist stored 2 hours ago has age 7,200,000, within the one-day
					// default. A negative age, from a timestamp ahead of the clock, counts as
					// stale.
					long age = now - loader.savedTimeMillis;
					if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}

	/**
	 * Saves a playlist to local disk file
	 * @param playlist Playlist to save
	 * @param filename Name of file on local disk containing stored playlist
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// Any failure below, including a null playlist or filename, ends in ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why onDestroy skips cancelling it while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// The preferences file name and the STATUS key must match those read in readStatusPreference.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev794332.app950418.Audio509749.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatusPreference in the same process sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatusPreference(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev794332.app950418.Audio509749.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws on a name that is not a PlaylistStatus constant, so renaming a
			// constant breaks reading a stored status.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatusPreference(wrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatusPreference(wrapper);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatusPreference(wrapper);
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio509749_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Broadcasts to all interested activities that playlist has been saved
	 * @param filename 
	 */
	private void broadcastSaved(String filename) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_PLAYLIST_SAVED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(callback);
	}

	/**
	 * Broadcasts to all interested activities that playlist has expanded
	 * @param playlist 
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_PLAYLIST_EXPANDED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before listeners are told, so they can read it through
		// getCurrentPlaylist.
		currentPlaylist = playlist;
		callback.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(callback);
	}

	/**
	 * Broadcasts to all interested activities that playlist has been loaded
	 * @param playlist 
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_PLAYLIST_LOADED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastExpanded, the shared playlist is set before the broadcast goes out.
		currentPlaylist = playlist;
		callback.putExtra(EXTRA_FILENAME, filename);
		callback.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(callback);
	}

	/**
	 * Broadcasts to all interested activities that no usable playlist was loaded
	 * @param filename 
	 */
	private void broadcastNotLoaded(String filename) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(EXTRA_STATUS, status.name());
		callback.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(callback);
	}

	/**
	 * Broadcasts to all interested activities that playlist encountered an error
	 * @param filename 
	 * @param playlist_id 
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent callback = new Intent();
		callback.setAction(BROADCAST_ERROR);
		callback.addCategory(Intent.CATEGORY_DEFAULT);
		callback.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when known, so receivers must handle a missing filename or
		// playlist id.
		if (filename != null) {
			callback.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			callback.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(callback);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app950418.Audio509749.PlaylistManager.";
	}
}
