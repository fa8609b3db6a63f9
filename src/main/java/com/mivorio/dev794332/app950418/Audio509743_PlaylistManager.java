/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the most recent playlist with track data from string-array resources, and saving
 * a playlist to a file. Each job moves a status value through setStatus, which also writes it to
 * SharedPreferences so other components can poll it through the static is* helpers. Results go out
 * as local broadcasts. The static lastPlaylist links the jobs: load and expand update it, expand
 * starts from it and save writes it. A CANCEL intent is acted on in onStartCommand on the main
 * thread, so it can stop a job that is already running.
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

public class Audio509743_PlaylistManager extends IntentService {
  static final private String ACTION_PREFIX = "com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.";
  static final private String EXTRA_PREFIX = "com.mivorio.dev794332.app950418.PlaylistManager.extra.";
  static final private String PREFS_NAME = "com.mivorio.dev794332.app950418.Audio509743.PlaylistManager";
  /**
   * ACTION_PREFIX is a compile-time constant, so getActionPrefix() already returns it while these
   * static fields are being set.
   */
  static final private String ACTION_LOAD = getActionPrefix() + "action.LOAD";

  static final private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  static final private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

  static final private String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  static final private String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  static final private String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  static final private String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  static final private String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final private String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
  static final private String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final private String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final private String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final private String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  // Private constants
  static final private String STATUS = "STATUS";
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set in onCreate; the broadcast methods use it and need onCreate to have run.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio509743_PlaylistManager() {
    super("Audio509743_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // Most recently loaded or expanded playlist
  private static Playlist lastPlaylist;

  static void setCurrentPlaylist (Playlist playlist) {
    lastPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist () {
    return lastPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save, savePlaylist has put a save loader in this field, so it is not marked
    // cancelled here.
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

    String action = null;
    if (intent != null) {
      action = intent.getAction();
    }
    // IntentService queues intents and handles them one at a time, so a cancel handled in
    // onHandleIntent would wait behind the running job; here the running loader or expander is
    // flagged at once.
    if (ACTION_CANCEL.equals(action)) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }

    // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Default to 24 hours
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

        // An empty or missing filename ends the job with ERROR_LOADING before any loader is made.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Checked after loading, so a cancel that came in while loadPlaylist ran reports
        // CANCELLED_LOADING instead of a result.
        if (!cancelled &&
                (loader == null || !loader.isCancelled()) &&
                (expander == null || !expander.isCancelled())) {
          if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
            // broadcastPlaylistNotLoaded sends that status name.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        String saveFilename = null;

        // Expansion needs a playlist from an earlier load or expansion; with none, the job ends
        // with ERROR_EXPANDING and no filename or id.
        Playlist originalPlaylist = lastPlaylist;
        String originalPlaylistId = null;

        if (originalPlaylist != null) {
          originalPlaylistId = originalPlaylist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(saveFilename, null);
          return;
        }

        // Each array resource id defaults to 0 when its extra is missing, so callers must set all
        // four extras.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        saveFilename = intent.getStringExtra(EXTRA_FILENAME);

        boolean saveAfterExpanding =
                !"".equals(saveFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

        if (!cancelled) {
          if (originalPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // The expanded playlist keeps the folder and the expansion, shuffle and repeat
                // modes of the playlist it came from.
                expander.folder = originalPlaylist.folder;
                expander.expansionMode = originalPlaylist.expansionMode;
                expander.shuffleMode = originalPlaylist.shuffleMode;
                expander.repeatMode = originalPlaylist.repeatMode;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }

        // The expander's own cancelled flag is checked here, since a cancel can reach it during
        // expand().
        if (expander == null || !expander.isCancelled()) {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            broadcastPlaylistExpanded(playlist);

            // Saving comes only after the expanded broadcast, so receivers hear about the new
            // playlist before any save result.
            if (saveAfterExpanding) {
              savePlaylist(playlist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever lastPlaylist holds now; savePlaylist reports ERROR_SAVING if it is null.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  // Returns the loaded playlist or null if it was not loaded
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // A new loader each call, stored in the field so onStartCommand and onDestroy can mark it
    // cancelled while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age does not include how long the load took.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.savedTimeMillis;
          // maxAge 0 or less turns off the age check, as createLoadIntent does. With the one-day
          // default, a file saved 25 hours earlier gives age 90,000,000 ms, over 86,400,000, so
          // the status is STALE and null is returned. A negative age, a save time later than now,
          // is also treated as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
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

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null filename or an empty filename all fall through to the ERROR_SAVING
    // path below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The field is reused for the save, which is why onDestroy leaves it alone while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached when the arguments fail the check or save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change is written at once to preferences, which is how the static helpers see the
   * progress of this service.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPreference(STATUS, status);
  }

  private void saveStatusPreference(String name, PlaylistStatus status) {
    SharedPreferences preferences =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit() writes synchronously, so a reader on another thread sees the new status as soon
        // as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Gives UNKNOWN when nothing was ever stored. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatusPreference(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(STATUS)) {
        String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  static boolean isExpanding (ContextWrapper context) {
    return readStatusPreference(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = readStatusPreference(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = readStatusPreference(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio509743_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so load intents built here
    // accept a file of any age.
    intent.putExtra(EXTRA_MAX_AGE, (long)0);
    return intent;
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending, so receivers that call getCurrentPlaylist() get this playlist.
    lastPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers why no playlist came back, for example NOT_FOUND or STALE.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As in broadcastPlaylistLoaded, set before sending so receivers calling
      // getCurrentPlaylist() get the expanded playlist.
      lastPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Callers pass a filename for load and save errors and a playlist id for expand errors; a null
   * one is left out of the intent. The status extra gives the error kind.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
