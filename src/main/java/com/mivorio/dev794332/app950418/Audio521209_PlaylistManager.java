/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts that carry the filename, playlist id or
 * status as extras. A load reads a saved file through a loader and accepts it only if it is within
 * the maximum age; an expand rebuilds the current playlist from four string-array resources and
 * can save the result; a save writes the current playlist. Successful loads and expansions replace
 * the static current playlist and notify AudioService before broadcasting. Each stage's status is
 * kept in a volatile field and also stored in shared preferences, so the static helpers can query
 * it without the service. A cancel intent is acted on in onStartCommand, off the worker thread, by
 * marking the loader and expander cancelled so the running handler reports a CANCELLED status once
 * its step returns.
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
 * An IntentService that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio521209_PlaylistManager extends IntentService {

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // The prefix ends with a dot and uses the same base as the action constants below; the
        // extra keys use a shorter base without the Audio521209 part.
        return "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager" + ".";
    }
    
    /**
     * Android creates services through a no-argument constructor; the name passed to super names
     * the worker thread.
     */
    public Audio521209_PlaylistManager() {
        super("Audio521209_PlaylistManager");
    }

    // Playlist transient data
    private static Playlist currentPlaylist = null;
    
    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives each service instance and is shared with the package
        // code that calls these accessors; load and expand replace it on success, while expand and
        // save read it.
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or an expand has succeeded in this process.
        return currentPlaylist;
    }
    
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    // Playlist outgoing broadcast constants
    private static final String PLAYLIST_LOADED       = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED   = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED        = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED     = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The error broadcast carries the status at the moment of failure and, when known, the
     * filename or the playlist id.
     */
    private static final String PLAYLIST_ERROR        = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.ERROR";
    // Playlist intent action constants
    private static final String ACTION_CANCEL         = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager" + ".action.CANCEL";
    /**
     * EXPAND reads the four resource-id extras plus the filename and save flag; SAVE reads only
     * the filename; LOAD reads the filename and maximum age.
     */
    private static final String ACTION_LOAD           = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager" + ".action.LOAD";
    private static final String ACTION_EXPAND         = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager" + ".action.EXPAND";
    private static final String ACTION_SAVE           = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager" + ".action.SAVE";
    // Playlist intent extras
    private static final String EXTRA_FILENAME        = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.FILENAME";
    /**
     * Value in milliseconds; zero or negative turns off the staleness check in loadPlaylist, and a
     * missing extra defaults to one day.
     */
    private static final String EXTRA_MAX_AGE         = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID   = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS          = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev794332.app950418.PlaylistManager" + ".extra.PLAYLIST_ID";
    // Status transient data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // loading/expanding/saving status
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled; // true if loading/expanding has been cancelled (best efforts)
    /**
     * Replaced by every load and every save; onDestroy uses status to tell a saving loader, which
     * it leaves alone, from a loading one.
     */
    private volatile Playlist.PlaylistLoader loader; // For loading/saving
    /**
     * Created for each expansion and kept in a field so a cancel handled on the main thread can
     * reach it while expand runs.
     */
    private volatile Playlist.PlaylistExpander expander; // For expanding
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly, and only while it is
            // pending or running.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) { // Cancel
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { // Cancel
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel action immediately: flags the service as cancelled,
     * cancels any running loader or expander and stops the service.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so a cancel acted on only in the queue would be seen after the current job had
        // finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the service to stop regardless of queued work; onDestroy then
                // repeats the cancellation for anything still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Processes intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // within the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    // Given a filename is it possible to load a playlist?
                    playlist = loadPlaylist(filename, maxAge);
                    // Check for a cancellation after loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist returns a playlist only when the status is FRESH, so this
                        // branch never runs for STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist != null) { // Successfully loaded playlist
                            // Send an intent to the foreground
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast so receivers
                                // calling getCurrentPlaylist already see the new one.
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else { // Playlist not loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // Missing filename
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a later setCurrentPlaylist cannot change
                // the playlist part way through the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource-id extra reads as 0; each id is passed to getStringArray,
                    // which expects a string-array resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; for example, filename
                    // "" with the flag true gives false.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the current playlist from the resource arrays
                    Playlist expanded = null;
                    // A cancel received before expansion starts is reported here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id); // Cancelled
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander (we keep a reference to it since it
                            // might be needed for cancellation)
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Expand the playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder and the three modes are copied from the current playlist
                                // before expanding, so the expanded playlist keeps its settings.
                                expander.folder = playlist.folder;
                                expander.expansionMode = playlist.expansionMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check for a cancellation after expanding
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // Cancelled
                    } else if (expanded != null) { // Successfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before receivers get
                        // the broadcast.
                        com.mivorio.dev794332.app950418.AudioService.onPlaylistExpanded(expanded);
                        // Send an intent to the foreground
                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast; savePlaylist then sets SAVING
                        // and SAVED or ERROR_SAVING and sends its own broadcast, so the final
                        // stored status is the save result.
                        if (save) {
                            savePlaylist(expanded, filename); // Save the data in the file system
                        }
                    } else { // Playlist not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); // Not expanded
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // No current playlist
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is when this intent is handled; a null
                // playlist or missing filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Loading
    //------------------------------------------------------------------------------------------
    
    /**
     * Builds Playlist object from filename.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns non-null only for a fresh playlist; if the loader reports cancelled without
        // failing, neither branch below runs and the status stays LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the saved data if present
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // If the playlist is not too stale pass it to the foreground
                    long age = now - loader.savedTimeMillis;
                    // Example: maxAge of one day (86,400,000 ms); saved two hours ago gives age
                    // 7,200,000 and is fresh, saved 30 hours ago is stale; a saved time in the
                    // future gives a negative age and is stale unless maxAge is 0 or less, as
                    // createLoadIntent sends.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { // Fresh
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        com.mivorio.dev794332.app950418.AudioService.onPlaylistLoaded(playlist);
                    } else { // Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) { // Not a playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) { // Never been saved or saved file deleted
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) { // Unable to read file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves Playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING lets onDestroy leave this save running
            // instead of cancelling it.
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
        // If we haven't returned via success then we must have had a problem saving
        // the file
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    //------------------------------------------------------------------------------------------
    // Status
    //------------------------------------------------------------------------------------------
    
    /**
     * Sets loading/expanding/saving status for interrogation by foreground activities.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves the error and not-loaded broadcasts, which copy status.name() into
        // their extras.
        this.status = status;
        // The status is also stored in preferences so readStatusPreference can read it without the service.
        // The stored value outlives the service, so it still reports the last status set, even
        // LOADING if the process ended mid-load.
        saveStatus(KEY_STATUS, status);
    }
    
    // Preferences
    private static final String PLAYLIST_PREFS = "com.mivorio.dev794332.app950418.Audio521209.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    private void saveStatus(String key, PlaylistStatus status) {
        // Private mode keeps the stored status readable only within this app.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // step runs on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Gets loading/expanding/saving status.
     */
    static PlaylistStatus readStatusPreference(ContextWrapper c) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf needs the stored string to match a PlaylistStatus constant name exactly.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatusPreference(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status rather than the field, so any ContextWrapper can query
     * them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatusPreference(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatusPreference(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------------------------
    // Intents
    //------------------------------------------------------------------------------------------
    
    /**
     * Builds an intent to load a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = null;
        final long MAX_AGE = 0; // No age limit, the saved playlist is never stale
        // The explicit class routes the intent to this service; the data URI is null.
        intent = new Intent(ACTION_LOAD, null, context, Audio521209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns off the staleness check, so any saved playlist is accepted.
        intent.putExtra(EXTRA_MAX_AGE, MAX_AGE);
        return intent;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on a successful save.
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the one set just before the call, such as CANCELLED_LOADING or
        // ERROR_SAVING, letting receivers tell which stage failed.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
}
