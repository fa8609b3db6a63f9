/*
 * Loads a playlist from a file, rebuilds the current playlist from string-array resources, and
 * saves a playlist to a file, reporting each outcome through local broadcasts. Work intents are
 * queued and handled in order on the IntentService worker thread. ACTION_CANCEL is acted on
 * earlier, in onStartCommand on the main thread, so it can flag the running loader or expander.
 * Results pass through the static currentPlaylist: a successful load or expand replaces it, and
 * SAVE and EXPAND read it, reporting an error when it is null.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each status change
 * is also written to shared preferences so that other components can read it through readStatusPreference
 * without binding to the service.
 */
public class Audio521217_PlaylistManager extends IntentService {
    /**
     * Holds the most recent loader, which savePlaylist replaces with one wrapping the playlist
     * being saved. This field and the next three are volatile because onStartCommand and onDestroy
     * read or write them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by ACTION_CANCEL. After that, every later LOAD or EXPAND handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service while the process
     * lives. It has no synchronization.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Name of the shared-preferences file that holds the mirrored status under the key "STATUS".
     */
    private static final String PLAYLIST_PREFS = "com.mivorio.dev794332.app950418.Audio521217.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app950418.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app950418.Audio521217.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app950418.Audio521217.PlaylistManager.";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public Audio521217_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio521217_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader field holds the saving loader, so it is not
        // marked cancelled. This leaves an unfinished write to complete.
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
        // Runs before the intent is queued, so a cancel reaches the loader or expander while it is
        // still working. The intent is still passed to super and queued, but onHandleIntent has no
        // branch for CANCEL and ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests a stop, and onDestroy then cancels whatever is still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcastIntent;
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is an error. A null filename is left out of the
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // load runs synchronously, so cancellation is only checked after it returns. A
                // cancelled expander from an earlier EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastPlaylistLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy shadows the static field, so a concurrent replacement does not affect
                // this expansion.
                Playlist currentPlaylist = Audio521217_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpand;
                playlist = null;
                playlistId = currentPlaylist.id;

                // Missing extras default to 0. getStringArray throws Resources.NotFoundException
                // for an id that does not resolve.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check. For example, with no EXTRA_FILENAME and
                // the flag true, saveAfterExpand is true and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies folder and modes from the current playlist, so the rebuilt
                            // playlist keeps its settings.
                            expander.folder = currentPlaylist.folder;
                            expander.expansionMode = currentPlaylist.expansionMode;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            // Expansion runs on the worker thread and can be stopped by
                            // expander.cancel() from onStartCommand or onDestroy.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence even when expand produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; currentPlaylist is then replaced before the
                    // broadcast, so receivers read the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds. savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }


    /**
     * Converts the file into a Playlist only when it is fresh enough, and returns null otherwise
     * with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = currentTime - loader.savedTimeMillis;
                    // maxAge 0 or less disables the check. Example: with maxAge 86,400,000 (one
                    // day) and a file saved 30 hours earlier, age is 108,000,000, which is
                    // greater, so the status is STALE and null is returned. A negative age means a
                    // saved time in the future and is also treated as stale.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only the fresh path builds a playlist and notifies AudioService.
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

    /**
     * Writes the playlist through a loader wrapping it. SAVED and its broadcast follow only after
     * save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field, which onDestroy then leaves alone because status is
                // SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatusPreference sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Writes under the key passed in. setStatus always uses "STATUS", which readStatusPreference
     * reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Otherwise it returns the enum named by
     * the last stored string.
     */
    static PlaylistStatus readStatusPreference(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True only while an expansion is recorded as in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatusPreference(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting work while a load or expansion is recorded as running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatusPreference(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the same stored status for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatusPreference(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent that targets this service explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio521217_PlaylistManager.ACTION_LOAD, null, context, Audio521217_PlaylistManager.class);
        loadIntent.putExtra(Audio521217_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any
        // age loads.
        loadIntent.putExtra(Audio521217_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Sent only after save has returned, so receivers can rely on the file being written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, which is why every caller calls setStatus first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Does nothing for a null playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before broadcasting, so receivers reading getCurrentPlaylist
            // get the loaded playlist.
            Audio521217_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Exposes the action prefix that the ACTION_ constants are built from.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
