/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time, while CANCEL requests are handled on the main thread in onStartCommand. LOAD
 * reads a saved playlist and stores it in the static current playlist. EXPAND builds a new
 * playlist from the current one plus string-array resources, and SAVE writes the current playlist
 * to a file. Each step records its status both in a volatile field and in SharedPreferences, so
 * other components can poll it through the static helpers. Outcomes are reported as local
 * broadcasts whose actions start with getActionPrefix().
 */
package com.mivorio.dev794332.app950418;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio521219_PlaylistManager extends IntentService {
	
  /**
   * Holds the most recent loader, whether it was made for loading or for saving, so the cancel
   * paths can reach whichever one is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, which is why it is
   * volatile.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio521219_PlaylistManager() {
    super("Audio521219_PlaylistManager");
  }

  @Override
  public void onCreate() {
	super.onCreate();
	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
	// A save in progress is left to finish when the service is destroyed; only a load is marked
	// cancelled.
	if (status != PlaylistStatus.SAVING) {
	  if (loader != null && (loader.isPending() || loader.isRunning())) {
  	    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	  }
	}
	if (expander != null && (expander.isPending() || expander.isRunning())) {
	  expander.cancel();
	}
	super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
	// the worker is still busy with an earlier request. The intent is still passed to super, so it
	// is queued and later ignored by onHandleIntent.
	if (intent != null && "com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	  cancelled = true;
	  if (loader != null) {
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	  }
	  if (expander != null) {
		expander.cancel();
	  }
	  stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so it outlives any one service instance and carries the playlist from LOAD to later
   * EXPAND and SAVE requests.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(final Playlist playlist) {
	currentPlaylist = playlist;
  }
  static Playlist getCurrentPlaylist() {
	return currentPlaylist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	  final String action = intent.getAction();

	  if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.LOAD".equals(action)) {
		updateStatus(PlaylistStatus.LOADING);
		final String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME");
		// Defaults to one day when the extra is absent; a value of 0 or less turns off the
		// staleness check in loadPlaylist.
		final long maxAge = intent.getLongExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

		if (fileName == null || "".equals(fileName)) {
		  updateStatus(PlaylistStatus.ERROR_LOADING);
		  broadcastError(fileName, null);
		  return;
		}
		Playlist playlist = loadPlaylist(fileName, maxAge);
		// The checks run in this order: the service-wide cancel flag, then a cancelled loader or
		// expander, then a missing result. The expander field still holds the expander from the
		// latest EXPAND, if there was one.
		if (cancelled) {
		  updateStatus(PlaylistStatus.CANCELLED_LOADING);
		  broadcastError(fileName, null);
		} else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		  updateStatus(PlaylistStatus.CANCELLED_LOADING);
		  broadcastError(fileName, null);
		} else if (playlist == null) {
		  // The STATUS extra carries whatever loadPlaylist left behind, for example NOT_FOUND,
		  // STALE or ERROR_LOADING.
		  Intent bIntent = new Intent();
		  bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		  bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  bIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS", status.name());
		  bIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", fileName);
		  broadcastManager.sendBroadcast(bIntent);
		} else {
		  if (playlist != null) {
		    Intent bIntent = new Intent();
		    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The playlist is set before sending so that receivers can already fetch it through
		    // getCurrentPlaylist.
		    currentPlaylist = playlist;
		    bIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", fileName);
		    bIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    broadcastManager.sendBroadcast(bIntent);
		  }
		}
	  } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.EXPAND".equals(action)) {
		updateStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if (playlist != null) {
		  String playlistId = playlist.id;
		
		  // A missing extra gives 0, and getStringArray throws Resources.NotFoundException for
		  // that ID.
		  int filesResId = intent.getIntExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", 0);
		  int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", 0);
		  int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		  int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		  String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME");
		  // A null file name still passes this test; savePlaylist then rejects it and broadcasts
		  // ERROR_SAVING.
		  boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
  				
		  Playlist newPlaylist = null;
		  if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		  } else if (playlist != null) {
			Resources resources = getResources();
		    if (resources != null) {
			  // The expander is kept in the field so that onStartCommand and onDestroy can cancel
			  // it while expand runs.
			  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			  if (expander != null) {
		        String[] files = resources.getStringArray(filesResId);
		        String[] titles = resources.getStringArray(titlesResId);
		        String[] descriptions = resources.getStringArray(descriptionsResId);
		        String[] trackTypes = resources.getStringArray(trackTypesResId);
		        
		  		// The folder and modes are copied from the loaded playlist onto the expander before the
		  		// tracks are set and the playlist is built.
		  		expander.folder = playlist.folder;
		  		expander.expansionMode = playlist.expansionMode;
		  		expander.shuffleMode = playlist.shuffleMode;
		  		expander.repeatMode = playlist.repeatMode;
		  		newPlaylist = expander.expand(
		        		files,
		        		titles,
		        		descriptions,
		        		trackTypes)
		        .build();
			  }
		      
		    }
		  }

		  if (expander != null && expander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		  } else if (newPlaylist != null) {
			updateStatus(PlaylistStatus.EXPANDED);

			// The audio service is told about the new playlist before the broadcast goes out.
			AudioService.onPlaylistExpanded(newPlaylist);

			if (newPlaylist != null) {
			  Intent bIntent = new Intent();
			  bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			  bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  currentPlaylist = newPlaylist;
			  bIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			  broadcastManager.sendBroadcast(bIntent);
			}
        		
			// When this runs, the status moves from EXPANDED through SAVING to SAVED or
			// ERROR_SAVING.
			if (saveAfter) {
			  savePlaylist(newPlaylist, fileName);
			}
		  } else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		  }
			
		} else {
	      updateStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, null);
		}
		
	  } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.SAVE".equals(action)) {
		updateStatus(PlaylistStatus.SAVING);
		// If nothing has been loaded or expanded, the playlist is null and savePlaylist reports
		// ERROR_SAVING.
		Playlist playlist = currentPlaylist;
		String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME");
		savePlaylist(playlist, fileName);

	  } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.CANCEL".equals(action)) {
	    // We cancel elsewhere
	  }
	}
  }

  /**
   * Returns a playlist only when the file loaded and is fresh enough, and sets the status for each
   * outcome. A cancelled load leaves the status at LOADING, and the caller detects it through
   * loader.isCancelled.
   */
  private Playlist loadPlaylist(
		  String fileName,
		  long maxAge) {
	Playlist result = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	  try {
		// The time is taken before load, so the age is measured from the moment of the request.
		long now = System.currentTimeMillis();
		loader.load(this, fileName);
  		if (loader.isCancelled() || loader.isFailed()) { 
  		  result = null; 
  		  if (loader.isFailed()) {
  			updateStatus(PlaylistStatus.ERROR_LOADING);
  		  }
  		} else {
		  long fetchedAt = loader.savedTimeMillis;
		  long age = now - fetchedAt;
		  // Example: with maxAge 86,400,000 (one day), a file saved two days ago has an age of
		  // 172,800,000, so it is STALE and the method returns null. A saved time later than now
		  // gives a negative age and is treated as stale too.
		  if (maxAge > 0L && (age < 0L || age > maxAge)) {
			updateStatus(PlaylistStatus.STALE);
		  } else {
			result = loader.toPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		  }
		}  
	  } catch (FileNotFoundException e) {
		updateStatus(PlaylistStatus.NOT_FOUND);
	  } catch (IOException e) {
	    e.printStackTrace();
		updateStatus(PlaylistStatus.ERROR_LOADING);
	  }
	}
	return result;
  }

  /**
   * Replaces the loader field with one that wraps the playlist. On success it broadcasts
   * PLAYLIST_SAVED; a null playlist, an empty or null name, or an IOException leads to
   * ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist,
		  String fileName) {
	boolean errorSaving = true;
	if (playlist != null && fileName != null && !"".equals(fileName)) {
	  updateStatus(PlaylistStatus.SAVING);
	  loader = new Playlist.PlaylistLoader(playlist);
	  if (loader != null) {
		try {
	      loader.save(this, fileName);
		  updateStatus(PlaylistStatus.SAVED);
		  broadcastSaved(fileName);
		  errorSaving = false;
		} catch (IOException e) {
		  e.printStackTrace();
		}
	  } else {
		errorSaving = false;
	  }
	}
	if (errorSaving) {
	  updateStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(fileName, null);
	}
  }

  private void updateStatus(PlaylistStatus newStatus) {
	// commit writes synchronously, so readStatusPreference in other components already sees the new status
	// when the broadcasts go out.
	status = newStatus;
	storeStatus("STATUS", newStatus);
  }
  private void storeStatus(String key,
		  PlaylistStatus status) {
	// Mode 0 is Context.MODE_PRIVATE, and readStatusPreference uses the same preferences file.
	SharedPreferences settings = getSharedPreferences("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager", Context.MODE_PRIVATE);
	if (settings != null) {
	  SharedPreferences.Editor editPrefs = settings.edit();
	  if (editPrefs != null) {
		editPrefs.putString(key, status.name());
		editPrefs.commit();
	  }
	}
  }
  
  /**
   * Values are written only by storeStatus using name(), so valueOf gets a constant name back. Any
   * other string in that key would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatusPreference(ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager", Context.MODE_PRIVATE);
	if (settings != null && settings.contains("STATUS")) {
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	} 
	return result;
  }

  /**
   * These status queries read the preference rather than the field, so they work from any
   * component holding a context.
   */
  static boolean isExpanding(ContextWrapper context) {
	return readStatusPreference(context) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatusPreference(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatusPreference(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 disables the staleness check, so a load started through this intent never
   * reports STALE.
   */
  static Intent createLoadIntent(Context context, String fileName) {
	Intent intent = new Intent( 
			"com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.LOAD",
			null,	// No data used
			context,
			Audio521219_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
  }

  private void broadcastSaved(String fileName) {
	Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * The STATUS extra is taken from the field, so callers set the status before calling this. The
   * file name and playlist ID are added only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(getActionPrefix() + "broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS", status.name());
	if (fileName != null) {
      intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", fileName);
	}
	if (playlistId != null) {
  	  intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Broadcast actions are this prefix plus "broadcast." and a name; the request actions use the
   * same prefix plus "action.".
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.";
  }
}
