/*
 * Shows one page's playlist in a list with player controls and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and track progress. The playlist
 * is either built straight from four parallel resource arrays or loaded and expanded by the page's
 * playlist manager service, whose local broadcasts hand it over through the manager's static
 * current playlist. When the playback service holds the same playlist, the page adopts that
 * instance, and the service's broadcasts drive the seek bar, times, title and buttons. onStart
 * binds both services and registers three receivers, and onStop undoes all of it. Row context
 * menus set sounds after permission steps, share a track, show track info, or control downloads.
 */
package com.mivorio.dev794332.app950418;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row-click and row-context-menu callbacks,
 * which is why updatePlaylistView passes this activity to the PlaylistAdapter three times.
 */
public class Audio521217
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is a static field, so every instance of this class asks the same
        // ParentChecker object, each time with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title comes from getTitleResId, so a subclass that overrides that method
        // changes both the toolbar title and this label.
        return getString(getTitleResId());
    }

    /*
     * What differs per page: pages Audio509696, Audio509749, Audio521211 and Audio521214 are this
     * page with their own values, and each overrides these. The manager's statics keep each page's
     * own state, so the page reaches them only through the methods below.
     */

    /** The page's title. */
    protected int getTitleResId() { return R.string.Audio521217_activity_title; }

    /** The four parallel track arrays. */
    protected int getTrackFilesResId() { return R.array.Audio521217_track_files; }

    protected int getTrackTitlesResId() { return R.array.Audio521217_track_titles; }

    protected int getTrackDescriptionsResId() { return R.array.Audio521217_track_descriptions; }

    /**
     * Along with the files array, onCreate passes the types array to Playlist.isExpandable, and
     * the result decides whether the playlist is built locally or goes through the playlist
     * manager.
     */
    protected int getTrackTypesResId() { return R.array.Audio521217_track_types; }

    /** The layout of a track row. */
    protected int getRowLayoutResId() { return R.layout.audio_list_row_audio521217; }

    /** The playlist folder: the cache key, and the asset folder of the bundled tracks. */
    protected String getPlaylistFolder() { return "Audio521217/playlist_7"; }

    /** The file the manager loads and saves the playlist in. */
    protected String getPlaylistFileName() { return "Audio521217_playlist.json"; }

    /** The page's old cache file, merged into the shared one. */
    protected String getCacheFileName() { return "Audio521217_cache.dat"; }

    /** The page's playlist manager, and its action prefix and statics. */
    protected Class<?> getPlaylistManagerClass() { return Audio521217_PlaylistManager.class; }

    /**
     * Every manager action (LOAD, SAVE, EXPAND) and every manager broadcast in the filter built in
     * onStart is this prefix plus a suffix, so the sender and the receiver must agree on it for a
     * page to hear its own manager.
     */
    protected String getActionPrefix() { return Audio521217_PlaylistManager.getActionPrefix(); }

    /**
     * onCreate checks this so that a recreated page does not send a second load while the manager
     * is still loading or expanding.
     */
    protected boolean isLoadingOrExpanding() { return Audio521217_PlaylistManager.isLoadingOrExpanding(this); }

    protected boolean isExpanding() { return Audio521217_PlaylistManager.isExpanding(this); }

    /**
     * onStop checks this and saves the playlist only when the manager is neither saving nor
     * expanding.
     */
    protected boolean isSavingOrExpanding() { return Audio521217_PlaylistManager.isSavingOrExpanding(this); }

    /**
     * onRestart reads this stored status to choose between expanding again and reloading the saved
     * playlist.
     */
    protected PlaylistStatus readStatusPreference() { return Audio521217_PlaylistManager.readStatusPreference(this); }

    /**
     * The manager's static current playlist is the handoff point: savePlaylist writes it before
     * SAVE, expandPlaylist writes a blank one before EXPAND, and the playlist receiver reads it
     * after LOADED or EXPANDED.
     */
    protected Playlist getCurrentPlaylist() { return Audio521217_PlaylistManager.getCurrentPlaylist(); }

    protected void setCurrentPlaylist(Playlist playlist) { Audio521217_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Used only by the download-and-play context action, which wraps the intent in a PendingIntent
     * so that the playback service can ask the manager to reload this playlist.
     */
    protected Intent createLoadIntent(String filename) { return Audio521217_PlaylistManager.createLoadIntent(this, filename); }

    /** The page's four lookup helpers. */
    protected ShoutcastStatusTask.StatusListener newStatusListener(AudioItem item) { return new Audio521217_StatusListener(this, item); }

    protected TrackInfoCallback newDetailsCallback(AudioItem item) { return new Audio521217_DetailsCallback(this, item); }

    protected Runnable newAssetFailedRunnable(AudioItem item) { return new Audio521217_AssetFailedRunnable(this, item); }

    /**
     * Posted from onPrepareDialog when the progress dialog is prepared with no pending track.
     */
    protected Runnable newNoTrackRunnable() { return new Audio521217_NoTrackRunnable(this); }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * True while the info dialog (dialog 2) is on screen. The dialog's OK and cancel listeners
     * clear it. It is saved with the instance state, and when restored true it makes onCreate load
     * the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet. onCreate resolves it once through AppInfo.getLabelId, and both
     * share paths use it for the fallback text when no track text is available.
     */
    int appNameResId = -1;

    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * Taken in onCreate, before onStart registers the three receivers on it, so those receivers
     * hear only broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * onStop cancels any task held here and clears the field, so a CacheSyncTask does not outlive
     * the visible page.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Updated only when the palette swatch is not white, so a white swatch leaves the control
     * bar's previous background in place.
     */
    private int toolbarColor;

    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. A new lookup result resets it to 0,
     * onSaveInstanceState saves it, and onPrepareDialog applies it through a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * The info texts shown by dialog 2. onPrepareDialog hides a section's heading, line and text
     * whenever its string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose info is being fetched. Context action 6 sets it before showing dialog 3. A
     * non-null value at save time is what onCreate later treats as a lookup in progress.
     */
    AudioItem pendingTrack;

    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it with interruption.
     */
    MetadataTask trackInfoTask;

    /**
     * A live stream whose URI equals this value gets no status request. It is saved under the key
     * "LastBad7Html". Being volatile, a write to it is seen at once by reads on any thread.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the playlist comes from the manager. This shows the refresh menu action, makes
     * onCreate request a load, makes onStop save, and lets onRestart check the stored status. It
     * is saved with the instance state.
     */
    private boolean playlistIsExpandable;

    private boolean autoPlayFirst;

    private int lastRotation = -1;

    private boolean configChanging;

    private CacheServiceApi pendingAction;

    private void setTrackInfo(AudioItem item, TrackInfo result)
    {
        if (result != null && result != TrackInfo.empty())
        {
            String lineEnd = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + lineEnd + lineEnd + result.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo result)
    {
        this.trackInfoTask = null;
        this.pendingTrack = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio521217.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    Audio521217.this.setTrackInfo(item, result);
                    Audio521217.this.trackInfoScrollY = 0;

                    Audio521217.this.showingTrackInfo = true;
                    Audio521217.this.showDialog(DLG_TRACK_INFO);

                    Audio521217.this.isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /** The lookup task is done: clears it (first step of the details and asset-failed helpers). */
    void clearTrackInfoTask()
    {
        this.trackInfoTask = null;
    }

    /** The info fields are filled: the dialog starts at the top again. */
    void scrollTrackInfoToTop()
    {
        this.trackInfoScrollY = 0;
    }

    /** Before dialog 2 shows: the track is no longer pending. */
    void clearPendingTrackItem()
    {
        this.pendingTrack = null;
    }

    /**
     * True only for a non-null URI that differs from lastBadStatusUrl. It decides whether a live
     * stream's status is fetched.
     */
    private boolean isNewStatusUrl(String url)
    {
        // While lastBadStatusUrl is still null, any non-null URI counts as new, because
        // equals(null) is false.
        return url != null && !url.equals(this.lastBadStatusUrl);
    }

    /**
     * Dialog ids for the deprecated managed-dialog API. onCreateDialog and onPrepareDialog switch
     * on them, and any other id goes to the superclass.
     */
    private static final int DLG_TRACK_INFO = 2;

    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * permissionRequestCode holds the sound choice (1, 2 or 3) and permissionTrackIndex holds the
     * row while the permission dialogs or the settings screen are open. -1 in either field means
     * no request is in flight.
     */
    private int permissionRequestCode = -1;

    private int permissionTrackIndex = -1;

    /**
     * One Toast is reused, so a quick series of shuffle or repeat messages replaces the text on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are recomputed by applyThemeColors, first from onCreate. The active color tints
     * the play controls, times and title, and the inactive color tints the shuffle and repeat
     * indicators while they are off.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;

    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
// 0b11011111111111111111111111111111

    private AudioService audioService;

    /**
     * bindingRequested is set before bindService so that onStart does not bind twice while a
     * connection is pending. serviceBound turns true only in onServiceConnected. onStop clears
     * both.
     */
    private boolean serviceBound = false;

    private boolean bindingRequested = false;

    /**
     * Feature switches for the row context menu. onCreateItemContextMenu reads them to add items,
     * and onContextItemSelected reads them again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * A non-null receiver means it is registered. onStart creates and registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private Audio521217.AudioServiceReceiver audioServiceReceiver;

    private Audio521217.PlaylistManagerReceiver playlistReceiver;

    private Audio521217.SetRingtoneReceiver ringtoneReceiver;

    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * These view references are looked up lazily by the helpers that use them. onStop clears
     * trackTitleText and seekBar so that they are found again after a restart.
     */
    private SeekBar seekBar;

    private TextView trackTitleText;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity (the main
     * thread), so showTrackInfo and the dialog helpers run their posted work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is consumed
     * by the playback connection or by updatePlaylistView, whichever finds both the playlist and
     * the service first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The page's playlist. The manager's LOADED and EXPANDED broadcasts replace it, and it may
     * become the very instance the playback service holds.
     */
    private Playlist playlist;

    /**
     * On connect, the page first syncs the controls. It then reconciles playlists: a service with
     * no playlist receives ours, and a service already on the same playlist keeps its own, which
     * the page and adapter adopt. Only after that does any pending auto-play start.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceReference.get() may return null, so the checks below guard every use of
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            // When the service is paused on this page's playlist, the blinker is stopped so that
            // the elapsed time stays steady while paused.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.stop();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // the service doesn't have a playlist yet, set it
                    audioService.setPlaylist(playlist);
                    // Position 0 with resume disabled means the next play starts at the beginning
                    // of the chosen track, not at a remembered position.
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // After this, current-index and mode changes made through this.playlist act on
                    // the same object the service plays.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared, so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Stored preferences come first here, with the playlist or the service as fallbacks,
            // so the indicators reflect the saved choice once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops. bindingRequested stays true, which keeps onStart from
            // binding again, and onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * The cache service is bound in every onStart and unbound in every onStop, so this connection
     * is made again on each start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The same binder pattern as playback: the service comes from serviceReference and may
            // be null if the reference was cleared.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // select the cache file to use:
            audioCacheService.selectCache("audio_cache.dat");

            // look for and merge the old cache file into the new:
            audioCacheService.mergeAndDeleteCache(getCacheFileName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On disconnect the bound flag and pendingAction are cleared, but audioCacheService
            // keeps its old reference.
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Each tick flips currentTimeText between visible and invisible. Ticks do nothing before
     * setCurrentTime has found that view. startBlinking starts the timer, and pausing or
     * destroying stops it.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (currentTimeText != null)
                            {
                                if (blinkVisible)
                                {
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    currentTimeText.setVisibility(View.INVISIBLE);
                                }
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * The progress loop: each run copies the service position into the seek bar and the elapsed
     * text, then posts itself again one second later only while the service is playing, so it ends
     * by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;

            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means no position. The seek bar receives -1, which a ProgressBar clamps to 0,
                // and the text shows "0:00".
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created in onCreate with a fixed size and a linear layout manager. playTrack, the receivers
     * and the reset action call getAdapter() on it without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The Color.WHITE argument means "use the toolbar theme's text color". Any other value is used
     * as is. The inactive color is the active color dimmed through the toolbar theme when that
     * attribute resolves, and equals the active color otherwise.
     */
    private void applyThemeColors(int toolbarThemeColor)
    {
        if (toolbarThemeColor == Color.WHITE)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and activeColor keeps its
            // previous value.
            if (theme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            activeColor = toolbarThemeColor;
        }

        // Starting inactive equal to active makes the shuffle and repeat indicators look the same
        // as the other controls when no toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
        {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
        {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here whatever their mode. updateShuffleIndicator
        // and updateRepeatIndicator apply the active tint when a mode is on.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null)
        {
            t.setTextColor(activeColor);
        }
    }

    /**
     * A white swatch leaves the control bar background as it was, while the theme color is applied
     * to the controls in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarThemeColor)
    {
        if (toolbarColor != Color.WHITE)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarThemeColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver on this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleResId());

        // The control bar is a ViewStub. Setting the inflated id to View.NO_ID lets the inflated
        // root keep the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields, while prev, next, shuffle and repeat are
        // looked up only to attach this activity as their click listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The label resource is resolved only once, while the field still holds the -1 sentinel.
        if (this.appNameResId == -1)
        {
            this.appNameResId = AppInfo.getLabelId(this);
        }

        // True only when a track-info lookup was in progress at save time, while the
        // showingTrackInfo field says whether the info dialog was showing. Either one
        // forces a maxAge of 0 below.
        boolean lookupWasPending = false;
        // A restored showingTrackInfo or pending track changes the playlist load below. The
        // restored startProgressWhenReady lets onCreateOptionsMenu resume a refresh animation that
        // was running when the activity was destroyed.
        if (savedInstanceState != null)
        {
            // restore state
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            lookupWasPending = (this.pendingTrack != null);

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                // The title view is filled before the service connects, so a rotation does not
                // blank the title while binding.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A value of 0 or more is played once the playlist
            // and the service are both ready.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // While the manager is idle, the page decides how to get its playlist. The expandable case
        // loads a saved copy; the other case builds the playlist here and shows it at once.
        if (!isLoadingOrExpanding())
        {
            this.playlistIsExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());

            if (this.playlistIsExpandable)
            {
                this.needRefreshAction = true;

                // check for a saved playlist that we can use now without waiting for any expansion:
                long maxAge = (this.showingTrackInfo || lookupWasPending) ? 0 : (1 * AlarmManager.INTERVAL_DAY);
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = getPlaylistFolder();
                expander = expander.withTracks(
                        this,
                        getTrackFilesResId(),
                        getTrackTitlesResId(),
                        getTrackDescriptionsResId(),
                        getTrackTypesResId());
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The id is the runtime class name, so each page subclass builds a playlist with
                // its own id.
                expander.id = getClass().getName();
                this.playlist = expander.build();
                updatePlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start.
            // A recreated page keeps the value it saved.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistIsExpandable =
                        Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
            }

            // if still expanding, ensure the correct UI state:
            if (isExpanding())
            {
                // The refresh menu item may not exist yet, in which case startRefreshAnimation
                // only records startProgressWhenReady and onCreateOptionsMenu starts the animation
                // later.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this page is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // The first tint uses the theme's toolbar text color until onToolbarSwatchReady supplies a
        // real color.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Binds the cache service on each start, binds playback only when no binding exists or is
     * pending, registers the receivers that are missing, then syncs the controls. Until the
     * playback connection completes, the sync shows the no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        this.playerType = PodcastPreferences.getPlaybackType(this);

        if (!this.serviceBound && !this.bindingRequested)
        {
            this.bindingRequested = true;

            // The START action and the PLAYER_TYPE extra of 0 travel to the service's onBind with
            // the binding intent.
            Intent intent = new Intent(
                    "com.mivorio.dev794332.app950418.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.audioServiceReceiver,
                    filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.ringtoneReceiver,
                    filter);
            }
        }

        // Playlist broadcasts carry the page's action prefix, so each page hears only its own
        // manager.
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                getActionPrefix() + "broadcast.PLAYLIST_LOADED");

            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getActionPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(
                    this.playlistReceiver,
                    filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Only expandable pages act on restart. An EXPANDED status expands again, SAVED reloads with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistIsExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = readStatusPreference();
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(1 * AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each pause writes the list scroll position and the player state, so restoreListPosition can
     * bring the list back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in full: unbinds the cache, saves the playlist if the manager is free,
     * cancels the sync task, unbinds playback, unregisters the receivers and clears the view
     * references.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        unbindService(cacheConnection);

        // save the playlist if we can:
        if (this.playlistIsExpandable && !isSavingOrExpanding())
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears both flags so that the next onStart binds again. A pending bind, or one
        // whose service disconnected, is undone too.
        if (this.serviceBound || this.bindingRequested)
        {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(
                this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing these makes syncPlaybackUi look the views up again after a restart. A null
        // trackTitleText also makes it rewrite the title from the service.
        this.trackTitleText = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled before super.onDestroy so that a late result is not posted for a
        // destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.blinker.stop();

        // Dropping the reference makes later null checks skip work that arrives after destruction.
        this.audioService = null;

        // always last:
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the activity is kept for a configuration change; onPause resets it.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and refresh state that onCreate reads back. Text fields are saved
     * even when null, and each null is restored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a lookup runs, which is how onCreate tells that a
        // lookup was interrupted.
        if (this.pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadStatusUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken only while the info dialog shows. Otherwise the key is absent
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes a blank playlist with the stored modes into the manager's current playlist, then
     * sends EXPAND with the four array ids, the file name and save-after-expanding. The EXPANDED
     * broadcast later swaps in the result and stops the animation started here.
     */
    private void expandPlaylist()
    {
        // The application context is used as the intent's context, while the target class comes
        // from getPlaylistManagerClass, so each page reaches its own manager.
        Intent intent = new Intent(
                getActionPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = getPlaylistFolder();
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and on later calls only swaps its playlist. It then restores the
     * saved scroll position and decides on auto-play. Auto-play needs both a playlist and the
     * service.
     */
    private void updatePlaylistView()
    {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null)
        {
            // create the adapter that will point to the tracks:
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                this.playlist,
                getRowLayoutResId());
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            // use the already-created adapter:
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // restore the last view scroll position:
        restoreListPosition();

        // play it if we should:
        boolean shouldAutoPlay = false;
        boolean sameAsServicePlaylist = false;
        // Returning here leaves autoPlayTrackIndex untouched, so the playback connection can still
        // use it once the service connects.
        if (this.playlist == null || this.audioService == null) return;

        if (this.autoPlayTrackIndex >= 0)
        {
            // check if we are playing the same playlist as this activity is assigned to:
            sameAsServicePlaylist =
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            // only auto-play the selected track if the service is stopped,
            // or if it is paused on a different playlist
            shouldAutoPlay =
                (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !sameAsServicePlaylist));
            if (shouldAutoPlay)
            {
                playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        }
        else
        {
            // Without an explicit track, the first track plays only when autoPlayFirst is set;
            // otherwise nothing is started.
            if (!this.autoPlayFirst) return;

            // check if we are playing the same playlist as this activity is assigned to:
            sameAsServicePlaylist =
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            // only auto-play the first track if the service is stopped,
            // or if it is paused on a different playlist
            shouldAutoPlay =
                (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !sameAsServicePlaylist));
            if (shouldAutoPlay)
            {
                playTrack(0);
            }
        }

        this.autoPlayFirst = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 "no position", are ignored.
        if (position < 0) return;
        playTrack(position);

        String eventName = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then hands the whole playlist to the service and starts
     * it with a PLAY intent carrying the index. For example, index 3 sets the current index to 3
     * and sends TRACK_INDEX 3.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        // The current index is already moved even when the row or the service is missing, so the
        // selection changes without playback.
        if (item == null || this.audioService == null) return;

        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setResumeFromLastPosition(false);

        Intent playIntent = new Intent(
                this.audioService.getPlayAction(),
                null,
                this,
                this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", index);

        startService(playIntent);

        // Clearing the title view reference makes the next syncPlaybackUi rewrite the title from
        // the service.
        this.trackTitleText = null;

        // ensure that we are bound so that the subsequent broadcasts will be received:
        if (!this.serviceBound)
        {
            this.bindingRequested = true;
            // The play intent doubles as the binding intent, so the service can both play the
            // track and deliver its broadcasts to a bound page.
            bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    /**
     * This preferences file name is a fixed string, so every page using this class reads and
     * writes the same shuffle and repeat choice.
     */
    static final String PREF_PLAYER_FILENAME = "com.mivorio.dev794332.app950418.AudioActivity";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_PLAYER_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with a
     * synchronous commit. The toast appears only when text is given, which the indicator button
     * does and the menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // save the current setting:
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it, then updates the service's playlist.
     * The service list is shuffled separately only when hasSameOrder says its order differs from
     * ours. Switching to SEQUENTIAL only changes the mode and does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }

        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // check if service playlist is different from current:
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))
                {
                    // yes, shuffle the list in the service independent of our copy of it:
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save the current setting:
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. Because getStoredRepeatMode falls back to OFF's name, the
     * playlist, service and OFF fallbacks here matter only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The same precedence as getRepeatMode: stored value first, then the playlist, the service,
     * and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = getStoredPlaylistMode();
        if (playlistMode == null)
        {
            if (this.playlist != null)
            {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                playlistMode = this.audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * With nothing stored, the default name "OFF" maps to RepeatMode.OFF. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null);
    }

    private Playlist.ShuffleMode getStoredPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null);
    }

    /**
     * Uses getPreferences, a file private to this activity class, which is separate from the
     * shared PREF_PLAYER_FILENAME file. With nothing saved, the list scrolls to position 0.
     */
    private void restoreListPosition()
    {
        // scroll to last saved position in list:
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * refreshMenuItem is set only when the refresh action stays in the menu.
     * startProgressWhenReady records a refresh animation that was requested before that item
     * existed. needRefreshAction says whether the menu keeps the refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Inflates the options menu, forces the share action onto the bar with its icon when enabled,
     * and keeps the refresh item only for expandable playlists, starting any deferred animation
     * once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // delegate to super:
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called each time the menu opens. It checks the shuffle and repeat items that match
     * getPlaylistMode and getRepeatMode, so the check marks follow changes made with the indicator
     * buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update the check state for the "shuffle mode" item to match the current playlist's shuffle mode:
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            SubMenu shuffleSubMenu = modeMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int menuItemId = -1;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) menuItemId = R.id.shuffle_mode_off;
                else menuItemId = R.id.shuffle_mode_on;

                MenuItem item = shuffleSubMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }

        // update the check state for the "repeat mode" item to match the current playlist's repeat mode:
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu repeatSubMenu = modeMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int menuItemId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }

        // delegate to super:
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items count as handled only when a playlist exists; otherwise they fall through to
     * super. The shuffle items act but leave handled false, so super sees them too. Stop,
     * go-to-current, share and refresh always count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the first source that gives one: the service's now-playing
            // text plus the current item's shareable URI, else the local playlist's current item,
            // else a fallback that names the app label.
            case R.id.share:
            {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. For example, now-playing
                    // "S" with shareable URI "u" gives the listening_to text for "S", a space,
                    // then "u".
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, since the new playlist comes back
                // through the receiver, which calls updatePlaylistView and restores that position.
                savePlaybackState();

                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        if (handled)
        {
            return true;
        }

        // delegate to super:
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds the same playlist as this page, as judged by isSamePlaylist. It
     * does not check whether audio is running, so a paused or stopped service on this playlist
     * still counts.
     */
    private boolean isPlaylistPlaying()
    {
        return (
            this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each item's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds no items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) return;
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item appears only on devices with a phone radio.
        if (this.ringtoneEnabled && isPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id picks the action. The sound actions go
     * straight to the storage check when the app may already write system settings; otherwise they
     * first send the user to the settings screen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        // progressCleared becomes 1 once a reset has cleared some progress, and that triggers an
        // adapter refresh.
        int progressCleared = 0;
        switch (item.getGroupId())
        {
            case 1: // ringtone
            {
                if (!this.ringtoneEnabled) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(1, position);
                }
                else
                {
                    requestWriteSettings(1, position);
                }
                break;
            }

            case 2: // notification sound
            {
                if (!this.notificationEnabled) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(2, position);
                }
                else
                {
                    requestWriteSettings(2, position);
                }
                break;
            }

            case 3: // alarm sound
            {
                if (!this.alarmEnabled) break;
                if (canWriteSettings())
                {
                    setSoundWithPermission(3, position);
                }
                else
                {
                    requestWriteSettings(3, position);
                }
                break;
            }

            case 4: // share
            {
                if (!this.shareEnabled) break;

                Intent shareIntent = null;
                if (this.playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem == null)
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        String shareText = getNowPlayingText(audioItem);

                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getLabel(this, this.appNameResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                break;
            }

            case 6: // track info
            {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;

                // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for this
                // pending track.
                this.pendingTrack = audioItem;
                showDialog(DLG_GETTING_TRACK_INFO);

                break;
            }

            case 11: // download & play
            {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                // Only cacheable items that are not live streams can be downloaded.
                if (audioItem == null || !audioItem.isCacheable() || audioItem.sourceType.isLiveStream()) break;

                Intent playIntent = null;
                // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                // whose request code and intent match (extras aside) would be shared, so fresh
                // codes keep the play and load intents apart.
                int requestCode = IdGenerator.nextId();
                Playlist fromPlaylist = this.playlist;
                String fromTitle = audioItem.title;

                playIntent = new Intent(
                        "com.mivorio.dev794332.app950418.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                if (fromPlaylist != null)
                {
                    playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", fromPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX",
                        getActionPrefix());
                if (fromTitle != null && !fromTitle.isEmpty())
                {
                    playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", fromTitle);
                }

                Intent loadIntent = createLoadIntent(getPlaylistFileName());
                playIntent.putExtra(
                        "com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A bound cache service starts the download directly with the play intent.
                    // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                    // PendingIntent to the service.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                    }
                    else
                    {
                        // create the intent to download the item:
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(cacheIntent);
                    }

                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }

                break;
            }

            case 12: // download
            {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.sourceType.isLiveStream()) break;

                // A bound service queues the download. Otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts the service for it.
                if (this.audioCacheService != null)
                {
                    this.audioCacheService.enqueueDownload(audioItem.uri);
                }
                else
                {
                    // create the intent to download the item:
                    Intent cacheIntent = new Intent(
                            "com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;

                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            case 14: // play this track
            {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;
            }

            case 15: // seek to track && play
            {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
                break;
            }

            case 16: // pause this track
            {
                // Pause acts only when this row is the current track of the playlist the service
                // holds.
                if (this.audioService == null ||
                    this.playlist == null ||
                    !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
                    !this.playlist.isCurrentIndex(position))
                {
                    break;
                }

                this.audioService.startPosition = 0;
                this.audioService.setResumeFromLastPosition(false);
                startService(new Intent(
                        this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass()));

                break;
            }

            case 17: // stop
            {
                if (this.audioService == null ||
                    this.playlist == null ||
                    !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
                    !this.playlist.isCurrentIndex(position))
                {
                    break;
                }

                this.audioService.startPosition = 0;
                this.audioService.setResumeFromLastPosition(false);
                startService(new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass()));

                break;
            }

            case 18: // reset
            {
                if (this.audioService == null ||
                    this.playlist == null)
                {
                    break;
                }

                // For the service's current track, playback is sought back to 0 and the stored
                // progress is cleared; that counts as cleared even without the cache service,
                // because the seek changed what the row shows. For any other row, only the stored
                // progress is cleared, and only if the cache service is bound.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(position))
                {
                    // it's the current track:
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeFromLastPosition(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                    }
                    progressCleared = 1;
                }
                else
                {
                    // it's not the current track but it might have progress information:
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        progressCleared = 1;
                    }
                }

                if (progressCleared == 1)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                break;
            }

            case 19: // delete
            {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;

                if (this.audioCacheService != null)
                {
                    // A bound cache service deletes directly; otherwise a DELETE intent starts the
                    // service to do it.
                    this.audioCacheService.deleteCache(audioItem.uri);
                }
                else
                {
                    // create the intent to delete the item:
                    Intent cacheIntent = new Intent(
                            "com.mivorio.dev794332.app950418.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, including those whose guards broke out early without
        // acting.
        return true;
    }

    private void setSoundWithPermission(int soundChoice, int trackIndex)
    {
        // save to external storage must be enabled via "Application details | Permissions":
        this.permissionRequestCode = soundChoice;
        // The choice doubles as the permission request code (1 ringtone, 2 notification, 3 alarm).
        // Both fields carry the choice through the permission dialog.
        this.permissionTrackIndex = trackIndex;

        // Without the storage permission, a rationale dialog comes first when the system asks for
        // one. Otherwise the permission is requested directly with the sound choice as the request
        // code, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // do we need to show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // we can request the permission:
                                    ActivityCompat.requestPermissions(
                                        Audio521217.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio521217.this.permissionRequestCode);
                                    break;

                                // The negative button clears the fields, so no request stays in
                                // flight.
                                default:
                                    Audio521217.this.permissionRequestCode = -1;
                                    Audio521217.this.permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio521217.this.permissionRequestCode = -1;
                            Audio521217.this.permissionTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundChoice);
            }
        }
        else
        {
            // the permission has been granted
            switch (soundChoice)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so the listener tells them apart by which.
     * Dismissing by back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);

        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1 to 3 are the sound choices from setSoundWithPermission. A grant sets the
     * saved track as that sound, and an empty result array does nothing. The fields are cleared
     * for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // save to external storage permission:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // save to external storage permission:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // save to external storage permission:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Stores the choice, then asks whether to open the system write-settings screen. OK opens it
     * with request code 50, which onActivityResult handles, and the fields stay set while the
     * screen is open.
     */
    private void requestWriteSettings(int soundChoice, int trackIndex)
    {
        this.permissionRequestCode = soundChoice;
        this.permissionTrackIndex = trackIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio521217.this.permissionRequestCode = -1;
                Audio521217.this.permissionTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // show the write settings screen:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a fixed string. It must match the app's own package
                        // for the settings screen to show this app.
                        i.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
                        Audio521217.this.startActivityForResult(i, 50);
                        break;
                    }

                    default:
                        Audio521217.this.permissionRequestCode = -1;
                        Audio521217.this.permissionTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(Audio521217.this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Below API level 23 there is no runtime write-settings permission, so the check passes.
        // From 23 on, Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * The view for dialog 2 is built once and kept in trackInfoView, where onPrepareDialog fills
     * it. Both OK and cancel mark the dialog as no longer showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio521217.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio521217.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DLG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next showDialog builds a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio521217.this.trackInfoTask != null)
                        {
                            Audio521217.this.trackInfoTask.cancel(true);
                            Audio521217.this.trackInfoTask = null;
                            Audio521217.this.pendingTrack = null;
                            Audio521217.this.removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                if (id != DLG_TRACK_INFO && id != DLG_GETTING_TRACK_INFO) dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * showDialog calls this before every show. For dialog 2 it fills each section or hides it. For
     * dialog 3 it starts the lookup, so each show of the progress dialog starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. It runs only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio521217.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            // A local copy is used because the failure path below clears the field but still needs
            // the track.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null)
            {
                // A live stream's status comes from ShoutcastStatusTask. A URI that is null or equal to
                // lastBadStatusUrl skips the network and completes at once with an empty result, so the
                // dialog shows only the title and the description.
                if (pendingTrack.sourceType.isLiveStream())
                {
                    if (isNewStatusUrl(pendingTrack.uri))
                    {
                        this.pendingTrack = pendingTrack;
                        ShoutcastStatusTask.StatusListener callback = newStatusListener(pendingTrack);
                        ShoutcastStatusTask resolver = new ShoutcastStatusTask(callback);
                        this.trackInfoTask = resolver;
                        resolver.execute(new String[]{pendingTrack.uri});
                    }
                    else
                    {
                        showTrackInfo(pendingTrack, TrackInfo.empty());
                    }
                }
                else
                {
                    this.pendingTrack = pendingTrack;
                    TrackInfoCallback callback = newDetailsCallback(pendingTrack);

                    if (pendingTrack.isAsset())
                    {
                        LocalFileTask assetTask = new LocalFileTask(callback);
                        this.trackInfoTask = assetTask;
                        try
                        {
                            String uri = pendingTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : getPlaylistFolder();
                            // Asset paths are relative to the playlist folder. Folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3"
                            // as it is. Before the list arrives, the page's own folder is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd works only for assets stored uncompressed; any other asset
                            // throws, and the catch below runs.
                            final AssetFileDescriptor assetFd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null)
                            {
                                // If the asset cannot be opened, the task and the pending track
                                // are cleared first, so a later save no longer records a lookup in
                                // progress. The captured local still passes the track to
                                // the page's asset-failed runnable.
                                this.handler.post(newAssetFailedRunnable(pendingTrack));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are looked up remotely by
                        // URI.
                        RemoteTrackTask remoteTask = new RemoteTrackTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingTrack.uri});
                    }
                }
            }
            else if (this.handler != null)
            {
                // When there is no pending track, the page's no-track runnable is posted instead of
                // starting a lookup.
                this.handler.post(newNoTrackRunnable());
            }
        }
    }

    /**
     * Request code 50 comes from the write-settings screen. The outcome is judged by
     * canWriteSettings, not by resultCode. If writing is now allowed and a choice is pending, the
     * flow continues to the storage permission step; otherwise the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev794332.app950418.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. NOT_LOADED turns into an expansion, LOADED and EXPANDED adopt
     * the manager's playlist with the stored modes, and an ERROR broadcast whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both the loaded and the expanded case take the playlist from the manager's current
            // playlist. serviceTakesPlaylist is computed before the swap because it compares
            // against the playlist about to be replaced. It is also true when the service has no playlist yet.
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // see if the service is using this playlist:
                boolean serviceTakesPlaylist =
                    Audio521217.this.audioService != null &&
                    (Audio521217.this.audioService.getPlaylist() == null ||
                        Audio521217.this.audioService.getPlaylist().isSamePlaylist(Audio521217.this.playlist));

                // get the playlist status before restoring:
                Playlist.RepeatMode repeatMode = Audio521217.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521217.this.getPlaylistMode();

                Playlist loadedPlaylist = Audio521217.this.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio521217.this.playlist = loadedPlaylist;
                    Audio521217.this.playlist.repeatMode = repeatMode;
                    Audio521217.this.playlist.shuffleMode = shuffleMode;
                    // The caller has already set this.playlist to the new list, so inside
                    // setupPlaylistForService the comparison with this.playlist asks whether the
                    // service already holds that list.
                    Audio521217.this.setupPlaylistForService(Audio521217.this.playlist);
                    Audio521217.this.updatePlaylistView();
                    Audio521217.this.updateShuffleIndicator(Audio521217.this.getPlaylistMode());
                    Audio521217.this.updateRepeatIndicator(Audio521217.this.getRepeatMode());
                    // A loaded playlist is written back through savePlaylist. The expanded case
                    // does not save here, because the EXPAND intent already asked the manager to
                    // save after expanding.
                    Audio521217.this.savePlaylist(); // save the playlist for next time

                    // restore the player state from here:
                    if (serviceTakesPlaylist)
                    {
                        Audio521217.this.audioService.setPlaylist(Audio521217.this.playlist);
                        Audio521217.this.audioService.startPosition = 0;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // no playlist to restore, expand and save it here:
                expandPlaylist();
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // see if the service is using this playlist:
                boolean serviceTakesPlaylist =
                    Audio521217.this.audioService != null &&
                    (Audio521217.this.audioService.getPlaylist() == null ||
                        Audio521217.this.audioService.getPlaylist().isSamePlaylist(Audio521217.this.playlist));

                // get the playlist status before restoring:
                Playlist.RepeatMode repeatMode = Audio521217.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521217.this.getPlaylistMode();

                Playlist loadedPlaylist = Audio521217.this.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio521217.this.playlist = loadedPlaylist;
                    Audio521217.this.playlist.repeatMode = repeatMode;
                    Audio521217.this.playlist.shuffleMode = shuffleMode;
                    Audio521217.this.setupPlaylistForService(Audio521217.this.playlist);
                    Audio521217.this.updatePlaylistView();
                    Audio521217.this.updateShuffleIndicator(Audio521217.this.getPlaylistMode());
                    Audio521217.this.updateRepeatIndicator(Audio521217.this.getRepeatMode());

                    // restore the player state from here:
                    if (serviceTakesPlaylist)
                    {
                        Audio521217.this.audioService.setPlaylist(Audio521217.this.playlist);
                        Audio521217.this.audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ((getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                // nothing to do
            }
            else if ((getActionPrefix() + "broadcast.ERROR").equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant; an unknown name makes
                    // valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Acts only while the service holds this page's playlist. State changes update the title,
     * buttons, blinking and seek bar; position and text broadcasts update the seek bar and title;
     * errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be present and must name an AudioService.PlaybackState constant. A
                // missing extra or an unknown name throws here.
                AudioService.PlaybackState newState =
                    AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE"));
                int playerType =
                    intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);

                switch (newState)
                {
                    // Preparing shows the pause button and a blinking 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.stop();
                        break;

                    case Playing:
                        // Playing runs a full sync, which also starts the one-second progress
                        // loop.
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();

                        break;
                }

                // Rows are redrawn after every state change so that they reflect the service's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as 0, which puts the bar at the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newStatus = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. When the service is stopped and the
                // title is not no_track, any new text is replaced with "" so that a stopped player
                // shows no title.
                if (newStatus != null && newStatus.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        newStatus = "";
                    }
                }
                else
                {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
                if (statusString != null)
                {
                    setTrackTitle(statusString);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone, and only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return true;
        int phoneType = manager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and so are
     * ringtones on devices without a phone radio. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (this.playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (this.playlist.isValidIndex(trackIndex))
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (audioItem.sourceType.isLiveStream())
                    {
                        String soundName = getSoundName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                }
            }
        }
        else
        {
            String soundName = getSoundName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other type throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundName(int soundType)
    {
        String soundName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return soundName;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text. For example, title "T", artist "A" and year "Y" with no album
     * gives "T (A, Y)", followed by a space and the URI when it is shareable. With no title, the
     * URI alone is used, and with neither, the format receives an empty string.
     */
    private String getNowPlayingText(AudioItem nowPlayingItem)
    {
        String itemText = "";
        if (nowPlayingItem != null)
        {
            if (nowPlayingItem.title != null && nowPlayingItem.title.length() > 0)
            {
                itemText = nowPlayingItem.title;

                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String year = nowPlayingItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemText += " (";
                    if (hasArtist)
                    {
                        itemText += artist;
                        if (hasAlbum) itemText += ", " + album;
                        if (hasYear) itemText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemText += album;
                        if (hasYear) itemText += ", " + year;
                    }
                    else
                    {
                        itemText += year;
                    }
                    itemText += ")";
                }

                if (nowPlayingItem.hasShareableUri())
                {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += nowPlayingItem.uri;
                }
            }
            else if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0)
            {
                itemText = nowPlayingItem.uri;
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    private static String getAnalyticsEventName()
    {
        // Always "audio_event": the lower case of "Audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 when there is
     * no playlist. Prev and next go to the service only while it holds this playlist; otherwise
     * they just move the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent playIntent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(
                        this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(
                        this.audioService.getPreviousAction(),
                        null,
                        this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                // not playing this playlist, just move the selection:
                this.playlist.movePrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(
                        this.audioService.getNextAction(),
                        null,
                        this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                // not playing this playlist, just move the selection:
                this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // cycle through the repeat modes:
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only records
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also cancels a deferred start, so a menu built later shows
     * no animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Makes the controls match the service. The seek bar is looked up on each call, and nothing
     * happens before it exists. When the service holds this playlist, the bar is enabled, its
     * maximum is set to the track duration, and a seek listener is attached. Otherwise the page
     * shows the disabled no-track state with a blinking 0:00.
     */
    private void syncPlaybackUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        if (this.audioService != null && isPlaylistPlaying())
        {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasCurrentTrack())
            {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is rewritten when no view reference is held or the current text is
                // missing or no_track, so a title set by a broadcast is left alone.
                if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getCurrentPosition();
                if (currentPosition != -1)
                {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = this.audioService.getDuration();
                if (totalDuration != -1)
                {
                    setTotalTime(TimeFormat.format(totalDuration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek. The progress loop's setProgress calls arrive with
                    // fromUser false, so they are not sent back to the service as seeks.
                    if (!fromUser ||
                        audioService == null) return;

                    if (isPlaylistPlaying())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
        else
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends LOAD with the file name and a maximum age in milliseconds. The playlist receiver then
     * handles LOADED by adopting the playlist and NOT_LOADED by expanding one.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                this,
                getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                getActionPrefix() + "action.SAVE",
                null,
                this,
                getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // The SAVE intent carries only the file name, so the playlist must be set as the manager's
        // current playlist before the intent is sent.
        setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is running on this page's playlist. For
        // example, a service playing another page's list leaves the play button here.
        isPlaying = (isPlaying && isPlaylistPlaying());
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. Every other mode resets the icon and
     * tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon, but its
     * final tint is the active color. OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastMessage)
    {
        if (toastMessage == null || toastMessage.length() <= 0) return;

        // The Toast is created once with empty text and only its text changes afterwards.
        if (this.toast == null)
        {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null)
        {
            this.toast.setText(toastMessage);
            this.toast.show();
        }
    }

    private void setTotalTime(String timeText)
    {
        if (this.totalTimeText == null)
        {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (this.currentTimeText == null)
        {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so saved state and later checks
     * still see the latest title.
     */
    private void setTrackTitle(String newStatus)
    {
        this.statusText = newStatus;
        if (this.trackTitleText == null)
        {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null)
        {
            this.trackTitleText.setText(newStatus);
        }
    }

    private void startBlinking()
    {
        // Blinking needs currentTimeText to have been found already by setCurrentTime; starting
        // also makes the text visible.
        if (this.blinker == null || this.currentTimeText == null) return;
        this.blinker.start();
        this.currentTimeText.setVisibility(View.VISIBLE);
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // A null or empty name, or an unbound cache service, counts as no file.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track. If the service
     * holds a different playlist, nothing changes. If it holds the same playlist as another
     * instance, the current index carries over. For example, when the service's current item sits
     * at index 5 of the new list, that list's index becomes 5.
     */
    private void setupPlaylistForService(Playlist newPlaylist)
    {
        if (this.audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validateState();
            if (!servicePlaylist.sameInstance(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                // carry the service's current track over to the new playlist:
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is reused only while it still points at the item the service
                // is playing. Otherwise the item is searched for in the new list, first as an item
                // and then by URI.
                if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's player state is copied whenever it had a playlist, including the case
            // where it already held the new list.
            newPlaylist.playerState = this.audioService.getPlayerState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startPosition = 0;
    }

    /**
     * Brings cache records in line with the playlist and with the files on disk in the background,
     * then redraws the rows if anything changed and the task was not cancelled. It reads
     * everything through its activity field, which must be set before the task executes.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio521217 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With the playback service, each row's cache record is checked against its file and
            // queue state, and the service's current track gets PLAYING, STREAMING or PAUSED.
            // Without the service, only the file checks run.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean canDownload = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // the cached file must still exist:
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                if (canDownload && state == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlaying || !isCurrent))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A current track that is neither playing nor paused keeps
                                        // its record, and this row does not mark the task as
                                        // changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // A downloaded record whose file is present and usable
                                        // needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
