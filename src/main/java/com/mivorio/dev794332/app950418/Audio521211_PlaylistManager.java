/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught at once on the main thread in onStartCommand so it can flag the
 * loader or expander that is running. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static helpers can report progress without a service instance. Results
 * go out as local broadcasts that carry a filename, a playlist id or a status name. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later expand and save requests read,
 * and it is also handed to AudioService.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521211_PlaylistManager extends IntentService {
    /**
     * Every action shares this prefix, and getActionPrefix exposes it with a trailing dot.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev794332.app950418.Audio521211.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Extra keys are built on a different root from ACTION_PREFIX, without the Audio521211
     * segment, so action names and extra names do not share a prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev794332.app950418.PlaylistManager";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers registered in
     * this process see them.
     */
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev794332.app950418.Audio521211.PlaylistManager.broadcast";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * This preferences file holds a single key, PREF_STATUS, whose value is the name of a
     * PlaylistStatus constant.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev794332.app950418.Audio521211.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with package code
     * through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus also persists it so readStatusPreference works without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the main thread reads these in onStartCommand and onDestroy while the
     * worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so any later load or expand in
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate and used by every broadcast helper, so no broadcast can go out before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Audio521211_PlaylistManager() {
        super("Audio521211_PlaylistManager");
    }

    /**
     * Lets package code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on without
     * loading it first.
     */
    static void setCurrentPlaylist(final Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running loader (unless saving) or expander.

        if (status != PlaylistStatus.SAVING) {
            // When status is SAVING, the loader is the one savePlaylist created, so it is left
            // running; any other pending or running loader is marked cancelled by setting its
            // state directly.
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
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because queued intents run one at a
            // time, and a cancel waiting in the queue would only run after the load or expand it
            // targets had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even while other intents
                // are still queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The cancel checks come before the result, so a fresh playlist that
                    // loadPlaylist has already given to AudioService is still reported as
                    // CANCELLED_LOADING and is not stored in currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion works on one snapshot of currentPlaylist, taken before any
                // resource is read.
                final Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;

                Playlist playlist = null;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so all
                    // four extras must be supplied.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off; a null filename leaves canSave true,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean canSave =  !"".equals(filename);
                    final boolean saveAfterExpanding = canSave &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before this point returns without creating an expander
                    // or reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {

                        if (originalPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                        originalPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The folder and modes are copied before expand so the expanded
                                    // playlist keeps them.
                                    expander.folder = originalPlaylist.folder;
                                    expander.expansionMode = originalPlaylist.expansionMode;
                                    expander.shuffleMode = originalPlaylist.shuffleMode;
                                    expander.repeatMode = originalPlaylist.repeatMode;

                                    // expand and build run on the worker thread, and a cancel from
                                    // the main thread during this call is detected by the
                                    // isCancelled check below.
                                    playlist = expander
                                            .expand(files, titles, descriptions,
                                                    trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation wins even if build returned a playlist, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save uses the newly expanded playlist and the same filename, so a
                        // SAVED or error broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The SAVING status also stops onDestroy from cancelling the loader that
                // savePlaylist creates.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save writes whatever currentPlaylist holds at this moment; a null playlist
                // ends as ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, since we have already stopped the expansion or
                // loading.
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; every other outcome returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING in status for the caller to broadcast, and a cancel leaves
     * status at LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The current time is taken before load, so the time spent reading the file is not
                // added to the age.
                final long nowMilliseconds = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel is reported by the caller; a file that is no playlist is an error.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a file saved at 1,000 and read at 90,000,000 with a one-day
                    // limit of 86,400,000 gives an age of 89,999,000, which is STALE; a negative
                    // age, with the saved time in the future, is STALE as well.
                    final long startMilliseconds = loader.savedTimeMillis;

                    // Represents the timespan between when the playlist
                    // manifest was last saved and now.
                    final long ageMilliseconds = nowMilliseconds - startMilliseconds;

                    // maxAgeMilliseconds == 0 means we always load it regardless of its age.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 ||
                            ageMilliseconds > maxAgeMilliseconds)) {
                        // The saved playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The saved playlist is fresh.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Wraps the playlist in a new loader that does the writing; on success it returns after
     * broadcastSaved, while bad arguments or an IOException fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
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

    private void setStatus(final PlaylistStatus status) {
        // commit writes synchronously, so once this returns readStatusPreference in another component sees
        // the new value.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * The enum name is stored as a string and parsed back with valueOf in readStatusPreference.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatusPreference(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read the persisted value, so they answer even when the service is not running,
     * and they report the last status that was written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatusPreference(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatusPreference(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatusPreference(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service, so starting it always triggers the LOAD
     * path with the given filename.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Audio521211_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // A maxAgeMilliseconds value of 0 means the cached saved version
        // of the playlist is always assumed to be fresh regardless of how
        // long ago it was saved.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }


    /**
     * Receivers get the filename of the save but no playlist id.
     */
    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra is read at send time, so every caller in this class sets status first, and
     * the broadcast carries the cancel or error reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The trailing dot lets callers append an action suffix directly.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

}
