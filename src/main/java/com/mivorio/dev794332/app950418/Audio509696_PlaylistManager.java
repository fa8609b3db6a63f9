/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step sets
 * a status that is kept in a field and in private shared preferences, so other components can poll
 * it through the static helpers. Results go out as local broadcasts carrying the filename,
 * playlist id or status. The static lastPlaylist holds the latest loaded or expanded list: expand
 * reads it as input and save writes it out, so both act on whatever a prior load, expand or
 * setCurrentPlaylist left there.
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

/**
 * Loads, expands and saves playlists in the background.
 */

public class Audio509696_PlaylistManager extends IntentService {

	/**
	 * Key under which the latest status is stored, so other components can read it through
	 * readStatusPreference without binding to the service.
	 */
	public static final String P_STATUS = "STATUS";

	/**
	 * setStatus and the static readStatusPreference helpers must use this same preferences name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager";

	/**
	 * Dispatched in onHandleIntent; A_CANCEL is also acted on early in onStartCommand, and when it
	 * later reaches onHandleIntent no branch matches it.
	 */
	private static final String A_LOAD = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager.action.LOAD";
	private static final String A_EXPAND = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager.action.EXPAND";
	private static final String A_CANCEL = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager.action.CANCEL";
	private static final String A_SAVE = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager.action.SAVE";

	/**
	 * EXTRA_FILENAME names the file for load and save requests and is echoed back in result
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent the load uses one day, and zero or a negative value turns the
	 * staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID";

	// Resources for expander
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each id is read with a default of 0 and passed straight to Resources.getStringArray.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string; savePlaylist then rejects a null
	 * filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every broadcast action below and returned by getActionPrefix.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev794332.app950418.Audio509696.PlaylistManager.";
	
	// Broadcast actions
	private static final String BA_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Receivers tell outcomes apart by action: LOADED and EXPANDED carry the playlist id,
	 * NOT_LOADED carries the status and filename, and ERROR carries the status plus whichever of
	 * filename and id is known.
	 */
	public static final String BA_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BA_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BA_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BA_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Written by the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	// Cache of last loaded playlist
	private static Playlist lastPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The status stays UNKNOWN in memory only; nothing reaches preferences until the first
	 * setStatus call.
	 */
	public Audio509696_PlaylistManager() {
		super("Audio509696_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The cache is static, so it outlives each service instance, which ends once its queue is
	 * empty.
	 */
	static void setCurrentPlaylist(Playlist list) {
		lastPlaylist = list;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save still in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();

			// onHandleIntent runs requests in order, so a cancel queued there would wait behind
			// the job it should stop. It is therefore handled here on arrival.
			if (A_CANCEL.equals(action)) {
				// First set flag to break out of load/expand
				cancelled = true;

				// Cancel any loader or expander that might be underway
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		 // The cancel intent is still passed on and queued, where it falls through every branch of
		 // onHandleIntent.
		 return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (A_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// The error broadcast omits the filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist list = loadPlaylist(filename, maxAgeMilliSecs);

					// The cancel flag is set before the loader is cancelled, so checking all three
					// catches a cancel that arrives at any point of the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Broadcast successful load so other components know that we've got the latest playlist.
						if (list != null) {
							if (list != null) {
								Intent result = new Intent();
								result.setAction(BA_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Update cache
								lastPlaylist = list;
								// Include source of playlist in result
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, list.id);
								// lastPlaylist was set above, before the broadcast, so a receiver
								// calling getCurrentPlaylist gets this list.
								broadcastManager.sendBroadcast(result);
							}
						}
						else {
							// A null list leaves status at STALE, NOT_FOUND or ERROR_LOADING, or
							// at LOADING if the loader was cancelled, and that name goes out as
							// EXTRA_STATUS.
							Intent result = new Intent();
		                    result.setAction(BA_NOT_LOADED);
		                    result.addCategory(Intent.CATEGORY_DEFAULT);
		                    result.putExtra(EXTRA_STATUS, status.name());
		                    result.putExtra(EXTRA_FILENAME, filename);
		                    broadcastManager.sendBroadcast(result);
						}
					}
				}
			}
			else if (A_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist list = null;

				// Copied to a local so the whole expand works on one list even if the static cache
				// is replaced meanwhile.
				Playlist currentList = lastPlaylist;

				if (currentList != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the flag set, save is true and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that came during an
					// earlier request stops this one early.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
						return;
					}
					else {
						if (currentList != null) {
				            Resources res = getResources();

				            if (res != null) {
						        // Stored in the field so a cancel from the main thread can reach
						        // the expander while expand runs.
						        expander = new Playlist.PlaylistExpander(currentList.id, currentList.name);

								if (expander != null) {
									String[] filenames = res.getStringArray(filesResId);
									String[] titleStrings = res.getStringArray(titlesResId);
									String[] descriptionStrings = res.getStringArray(descriptionsResId);
									String[] trackTypeStrings = res.getStringArray(trackTypesResId);

									// Cache details of current playlist then expand.
									expander.folder = currentList.folder;
									expander.expansionMode = currentList.expansionMode;
									expander.shuffleMode = currentList.shuffleMode;
									expander.repeatMode = currentList.repeatMode;
									// The cached list's folder and modes are
									// assigned to the expander before expand runs.
									list = expander.expand(filenames, titleStrings, descriptionStrings, trackTypeStrings).build();
								}
				            }
						}
					}

					// A cancelled expansion is reported as a cancel even if expand still returned
					// a list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
					}
					else {
						if (list != null) {
							// EXPANDED is set before the save, so a following save moves status on
							// to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the new list, before lastPlaylist is replaced below.
							AudioService.onPlaylistExpanded(list);

							// Broadcast successful expansion so other components know that we've got the latest playlist.
							if (list != null) {
								Intent result = new Intent();
								result.setAction(BA_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Update cache
								lastPlaylist = list;
								result.putExtra(EXTRA_PLAYLIST_ID, list.id);
								broadcastManager.sendBroadcast(result);
							}

							if (list != null && save) {
								savePlaylist(list, filename);
							}
						}
						else {
							// The expander returned no list, so the cache keeps the old playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentList.id);
						}
					}
				}
				else {
					// Expansion needs a cached playlist; without one the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (A_SAVE.equals(action)) {
				// Saves the cached list; a null cache or a null or empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a list only when it is fresh enough. It returns null when stale, missing or
	 * unreadable, with status saying which. A cancelled loader leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Replacing the field lets onStartCommand and onDestroy cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading the file, so read time does not count toward
				// age. With the one-day default, a list saved 2 hours earlier is FRESH, while one
				// saved 25 hours earlier, or with a saved time ahead of now, is STALE.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMilliSecs = currentTime - loader.savedTimeMillis;
					// A non-positive max age disables the staleness check
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before the caller updates lastPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reuses the loader field with a loader that wraps the list; onDestroy leaves it alone while
	 * status is SAVING.
	 */
	private void savePlaylist(final Playlist list, String filename) {
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast successful save so other components know it's safe to read saved playlist
				broadcastSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change is persisted at once, so the static readers see the same value as this
	 * instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(P_STATUS, this.status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum.
	 */
	static PlaylistStatus readStatusPreference(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(P_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(P_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatusPreference(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatusPreference(ctxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatusPreference(ctxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any readable saved list is returned
	 * as FRESH.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(A_LOAD, null, ctxt, Audio509696_PlaylistManager.class);
		intent.putExtra(Audio509696_PlaylistManager.EXTRA_FILENAME, filename);
		// Age is set to zero, i.e. always refresh
		intent.putExtra(Audio509696_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;
	}

	
	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BA_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Sends the current status field, so callers set the status first, as every call in this class
	 * does.
	 */
	private void broadcastError(String filename, String id) {
		Intent result = new Intent();
		result.setAction(BA_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Lets receivers outside the class build filters for the broadcast actions, some of which are
	 * private.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
