/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds the services and registers three local broadcast receivers, and
 * onStop releases them, so the service fields are only reliable between those calls. The playlist
 * is either built at once from resource arrays or, when expandable, requested from
 * Audio521209_PlaylistManager. The manager answers LOAD, EXPAND and SAVE requests with broadcasts
 * that replace the playlist field and hand it to the service. Shuffle and repeat modes persist in
 * one SharedPreferences file, and a context menu routes group ids to ringtone setting, sharing,
 * track info dialogs and cache actions.
 */
package com.mivorio.dev794332.app950418;

import android.Manifest;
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
 * Activity that shows an audio playlist with playback controls.
 */
public class Audio521209 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the parent named "material", passing the current activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Label resource id for the app; -1 until onCreate resolves it. It is then used with the
     * listening_to string as the fallback share text when no track text exists.
     */
    int appLabelId = -1;

    /**
     * Ringtone request kind (1 ringtone, 2 notification sound, 3 alarm, the same values as the
     * context menu group ids) and the playlist index it targets. Both are held across the
     * write-settings screen and the storage permission prompt, and the paths that end or drop the
     * request set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // These are used to track tinting and theme colors.
    private static final int DEFAULT_PRIMARY_COLOR = -536870913;
    /**
     * Defaults to STREAM and is re-read from PodcastPreferences on each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the visible text
     * instead of stacking new toasts.
     */
    private Toast toast = null;

    // SharedPreference keys
    private static final String LIST_INDEX = "listIndex";
    /**
     * Written by savePlaybackState next to LIST_INDEX in the activity's own preferences file, and
     * only when a playlist exists.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * primaryColor tints active controls and text; secondaryColor is the dimmed tint for idle
     * shuffle and repeat indicators. Both start at DEFAULT_PRIMARY_COLOR and are recomputed by
     * applyToolbarColors.
     */
    private int primaryColor = DEFAULT_PRIMARY_COLOR;
    private int secondaryColor = DEFAULT_PRIMARY_COLOR;
    /**
     * Background painted on the music_controls bar when a toolbar swatch with a real background
     * arrives.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is detached. It is saved
     * as "StatusText" so a recreated activity shows it immediately.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * audioServiceBound turns true only in onServiceConnected; audioBindRequested marks a
     * bindService call that may not have connected yet. onStop unbinds when either is set, so a
     * bind that never connected is also released. onStart skips binding again while one is
     * outstanding.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed-time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from lookup callbacks touch views there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no default display is available.
     */
    private int rotation = -1;

    /**
     * Adopts the bound AudioService and reconciles playlists. If the service already holds a
     * non-empty list that isSamePlaylist matches, the activity switches to the service's instance
     * so both share one index and state. A null or empty service list receives the activity's list
     * instead, and a different non-empty list is left alone. Pending auto-play then runs once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; a null from serviceReference.get() leaves
            // audioService null, which the checks below tolerate.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Runs before any playlist adoption, so the seek bar and buttons first reflect the
            // service as bound.
            updateServiceState();

            // Blink the elapsed time while paused.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's start offset and resume flag, the same pair
                        // playTrack sets before every play request.
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);

                        // The adapter is pointed at the service's instance too, so the list and
                        // the service read one playlist object.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                }

                // An explicit track from the launching intent wins over needsAutoPlay. Each is
                // reset after use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it, so code that checks audioService alone can still reach it.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cache connection, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Runs on every connect, in this order: audio_cache.dat is selected as the active
            // cache before the per-activity file Audio521209_cache.dat is passed to
            // mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio521209_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Timer helper used to blink a view */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the elapsed-time view between VISIBLE and INVISIBLE; INVISIBLE keeps its
            // space, so the row does not reflow. Starting from blinkVisible false, the first tick
            // hides it and the second shows it. With no view the tick is skipped and the flag is
            // not flipped.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Timer helper used to update the seekbar */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing and the seek bar
            // exists. Ticking therefore stops on pause or stop, and after onStop nulls seekBar. A
            // position of -1 shows 0:00.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos == -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciliation task; onStop cancels it with interruption allowed and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state; the pending metadata task is cancelled in onDestroy.
    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can write them and
     * onCreate can read them back; onPrepareDialog renders whatever they hold.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as a Parcelable under
     * "GettingTrackInfo", and a non-null restored value makes onCreate treat the start as a
     * track-info restore.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task currently running for the info dialog; cancelled by the progress dialog's
     * cancel listener and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewStatusUrl: a live stream whose uri equals it skips the stream status lookup
     * and opens the dialog with empty status. volatile makes a write from any thread visible to
     * later UI-thread reads.
     */
    volatile String lastBadStatusUrl;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * playlistExpandable selects the manager's load, expand and save path. needsAutoPlay requests
     * track 0 once the service and playlist are ready. retainingInstance is raised in
     * onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null before the menu is built and when refresh is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made while refreshMenuItem was null, and
     * needsRefreshAction decides whether refresh stays in the menu. Both survive recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needsRefreshAction;

    /**
     * True while the info dialog is meant to be visible; saved as "ShowingTrackInfo" and checked
     * by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may swap in the service's instance, and playlist
     * manager broadcasts replace it with a loaded or expanded list.
     */
    private Playlist playlist;
    private CacheServiceApi pendingCacheItem;

    /**
     * Views found lazily; onStop nulls seekBar and trackTitleView so the next updateServiceState
     * or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio521209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores dialog and refresh state,
     * and reads the AutoPlayTrack extra before choosing the playlist source. An idle manager with
     * an expandable list gets a LOAD request with a one-day age limit, or 0 when a track-info
     * dialog is being restored. A fixed list is built at once from resource arrays. With the
     * manager busy, only the flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521209_activity_title);

        // The controls bar is a ViewStub; with inflated id NO_ID the inflated root keeps the id
        // set in its own layout rather than taking one from the stub.
        ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.music_controls);
            content.setInflatedId(View.NO_ID);
            View inflatedContent = content.inflate();
            if (inflatedContent == null)
                content.setVisibility(View.GONE);
        }

        // Kept in fields because setPlayPauseVisibility toggles these two on every state change.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Initialize RecyclerView objects
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on adapter contents, so content changes do
        // not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label id has not been resolved yet.
        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);

        boolean restoringTrackInfo;
        // Restores dialog content, refresh flags and the status line; restoringTrackInfo starts as
        // the saved dialog flag.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as a track-info restore even when the dialog itself
            // was not showing.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent myIntent = getIntent();
        if (myIntent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built at once from the resource arrays. When the manager is busy, its result
        // broadcast delivers the playlist, so nothing is requested here.
        if (!Audio521209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521209_track_types, R.array.Audio521209_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; a visible or restoring info
                // dialog passes 0 instead.
                long maxPlaylistAge = (!showingTrackInfo && !restoringTrackInfo) ? (1000L * 60 * 60 * 24) : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Fixed list: the expander receives the asset folder, the four parallel resource
                // arrays and the stored modes, and builds the playlist synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio521209/playlist_4";

                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio521209_track_files,
                        R.array.Audio521209_track_titles, R.array.Audio521209_track_descriptions,
                        R.array.Audio521209_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the id, the same one expandPlaylist assigns, so both paths
                // yield playlists under one id.
                tracks.id = getClass().getName();
                this.playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation these flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521209_track_types, R.array.Audio521209_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // Re-shows the spinner for an expansion already running; if the menu is not built yet,
            // showRefreshAction defers it.
            if (Audio521209_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Recolors every control. A textColor of -1 derives primaryColor from the toolbar theme,
     * leaving it unchanged when the theme attribute is 0; any other value is used as is, so an
     * opaque white, whose int value is also -1, takes the theme path. secondaryColor equals
     * primaryColor unless a toolbar theme exists, in which case it is the theme's dimmed variant.
     * Shuffle and repeat get secondaryColor here, and their update methods re-tint them by mode.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            primaryColor = textColor;

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(primaryColor);

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(primaryColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(primaryColor);
    }

    /**
     * A background other than -1 repaints the controls bar; the text color, which may also be -1,
     * always goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A backgroundColor value of -1 means no swatch, so the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null)
                linear.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Joins "Audio" and "_event" and lowercases the result, giving "audio_event".
     */
    private static String getEventKey() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Binds the cache service on every start, and binds the audio service with a START intent
     * unless a bind is live or pending. The three receivers are registered only when their fields
     * are null, and onStop unregisters and nulls them, so each start and stop pair registers each
     * receiver once. The trailing updateServiceState paints the controls from whatever service
     * reference exists before onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playbackType = PodcastPreferences.getPlaybackType(Audio521209.this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // PLAYER_TYPE 0 is also sent by the play button and by the download-then-play intent.
            Intent audioServiceIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for playback broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listen for ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Listen for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateServiceState();
    }

    /**
     * After a stop, an expandable list re-checks the manager's saved status. EXPANDED triggers a
     * fresh expansion and SAVED a load with the one-day age limit; any other status keeps the
     * current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio521209_PlaylistManager.readStatusPreference(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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
     * Persists scroll position, player state and current index on every pause, so
     * restoreListScroll has a fresh value even if the process is ended later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Releases everything onStart acquired: the cache binding, the audio binding if live or
     * pending, and the three receivers. An expandable list is saved first unless the manager is
     * already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unconditional, since onStart always binds the cache service.
        unbindService(cacheServiceConnection);

        if (playlistExpandable && !Audio521209_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updateServiceState re-find the seek bar
        // and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so the spinner is not restarted on the next menu
        // build.
        hideRefreshAction();
    }

    /**
     * Cancels any running metadata lookup with interruption allowed, stops the blink and drops the
     * service reference before the base teardown; onStop has already unbound.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Raised during a configuration change and lowered again by the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; string values may be null and are restored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise no key is written
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate
    }

    /**
     * Starts a full rebuild. An empty playlist carrying folder, modes and id becomes the manager's
     * current list, then an EXPAND request names the four resource arrays and the JSON file and
     * asks for a save afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521209_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio521209/playlist_4";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio521209_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521209_track_files);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521209_track_titles);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521209_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521209_track_types);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521209_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, later swaps the playlist in, then scrolls to the saved
     * index. Auto-play, of a given track or of track 0, starts only when the service is stopped or
     * paused on another playlist, so a paused track of this list is not restarted. Either request
     * is consumed even when nothing plays.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio521209));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if ((playlist == null) || (audioService == null))
            return;

        if (autoPlayTrack >= 0) {
            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused() && !isPlayingThis)))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            needsAutoPlay = false;
        }
        else if (needsAutoPlay) {
            boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused() && !isPlayingThis)))
                playTrack(0);
            needsAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's index first, then needs the adapter to return an item at that position,
     * or it returns after the index change. It hands the playlist to the service, sends the play
     * action with TRACK_INDEX, and nulls trackTitleView so the next updateServiceState rewrites
     * the title. If the service is not yet bound, the same intent is used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeFromLastPosition(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateServiceState();
            }
        }
    }

    /**
     * One private file holds REPEAT_MODE and PLAYLIST_MODE; the list scroll and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app950418.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Sets the repeat mode of the activity and the service. */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit blocks until the value is written to disk.
                editor.commit();
            }
        }

        // A null or empty message updates silently, as the options menu does; the indicator
        // buttons pass a message.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /** Sets the shuffle mode of the app and the service. */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // The activity's list is reshuffled each time SHUFFLE is set, even if it was already
        // shuffled; SEQUENTIAL only records the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled unless hasSameOrder reports it already matches
                // the activity's order; with no activity list it is always reshuffled.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The stored preference comes first. loadRepeatMode turns a missing key into OFF, so the
     * playlist, service and OFF fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * A stored string that is not a ShuffleMode constant name makes valueOf throw
     * IllegalArgumentException; a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Reads the row index savePlaybackState wrote, 0 when none, and scrolls the list to show that
     * row.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first completely visible row. -1, returned when no row is fully visible (an empty
     * list, for example), is stored as 0. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, position);

                // Without a playlist, the previously stored state and index stay as they were.
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rebuilds the menu whenever it is invalidated. Share is kept as an always-shown icon or
        // removed, and refresh stays only while needsRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keeps the item for showRefreshAction; a spinner requested before the menu existed is
        // started now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries matching the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL ticks "on", and an unlisted repeat mode ticks "off".
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat entries count as handled only when a playlist exists, and shuffle entries never
        // set the flag, so those also reach super.onOptionsItemSelected.
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
            {
                // Saving the scroll first lets refreshPlaylistView restore it when the expanded
                // list arrives.
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.share:
            {
                // Share text is chosen in order: the service's now-playing text plus a shareable
                // uri, else the playlist's current item through buildShareText, else the app
                // label.
                String listening = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        listening = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (listening.length() > 0)
                            listening += " ";
                        listening += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listening = buildShareText(playlist.getCurrentItem());
                }

                if (listening.length() == 0)
                    listening = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                processed = true;
                break;
            }

            // Sends the stop action only when bound, but counts as handled either way.
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches; controls use it to
     * choose between the service and the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each item id carries the row position, which onContextItemSelected reads back as the
     * playlist index. The group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, as hasTelephony
            // reports.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the playlist index. -1 and unknown
     * groups go to super, and handled groups return true. Groups 11 to 19 act on cache and
     * playback for items carrying those groups; the menu built above adds only 1 to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission; without it
                        // the settings screen opens and onActivityResult resumes the same request.
                        if (canWriteSettings())
                            requestRingtonePermission(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;

                case 4:
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistAudioItem = playlist.getItem(itemId);
                            if (playlistAudioItem != null) {
                                String listening = buildShareText(playlistAudioItem);
                                if (listening.length() == 0)
                                    listening = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
                                shareIntent = intent;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            // showDialog(3) reaches onPrepareDialog, which reads pendingTrackItem
                            // to start the lookup.
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen index.
                case 14:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause here and stop in group 17 act only when the service is playing this
                    // list and the chosen row is its current track.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;

                case 18:
                    // Rewinds saved progress. For the current track of this list the service seeks
                    // to 0 and the cache progress is zeroed; for other tracks only the cache
                    // progress is zeroed, which needs the bound cache service. The list redraws
                    // after either.
                    if ((audioService != null) && (playlist != null)) {
                        boolean didSomething = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            didSomething = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null)
                                playlistAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Cancels the item's download; needs the bound cache service.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        // Queues only cacheable items that are not live streams, through the bound
                        // service or, when unbound, a DOWNLOAD start intent.
                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(cacheItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            // Deletes through the bound service, or through a DELETE start intent
                            // when unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(cacheItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev794332.app950418.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Download then play. A PLAY intent carrying index, player type, playlist id,
                // manager action prefix, title and a nested LOAD PendingIntent for the JSON file
                // is wrapped as a PendingIntent. It is passed with autoplay set to the bound cache
                // service, or inside a DOWNLOAD start intent when unbound.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.sourceType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Otherwise PendingIntents whose intents and request codes match would
                            // resolve to one shared token, and flags 0 would keep the earlier
                            // extras.
                            int cacheRequestCode = IdGenerator.nextId();
                            final Playlist cachePlaylist = playlist;
                            final String trackUri = cacheItem.uri;
                            final String trackTitle = cacheItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null)
                                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", cachePlaylist.id);
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio521209_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", trackTitle);

                            Intent loadIntent = Audio521209_PlaylistManager.createLoadIntent(this, "Audio521209_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0)
                            );
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackUri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", trackUri);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When granted, the ringtone is set at
     * once and the request cleared. Otherwise a rationale dialog or a direct prompt asks for it,
     * using the request kind as the permission request code so onRequestPermissionsResult knows
     * which type to set.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored field because the listener runs after this
                                    // method has returned.
                                    ActivityCompat.requestPermissions(Audio521209.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that switches on the button constant; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm, and the index comes from
     * pendingTrackIndex stored before the prompt. Pending state is cleared after any result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package with request
     * code 50, and onActivityResult re-checks access on return. Declining or cancelling drops the
     * request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }


    /**
     * Below API 23 the permission is granted at install, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Takes a lookup result and, on the UI thread, replaces progress dialog 3 with info dialog 2.
     * Task and item are cleared first, so a late cancel finds nothing to stop. Artist, album and
     * year are blanked, so only title, stream status and description can show.
     */
    void showTrackInfo(final AudioItem dialogItem, final TrackInfo shoutcastInfo) {
        pendingTask = null;
        final Audio521209 activity = Audio521209.this;
        pendingTrackItem = null;
        if (uiHandler == null)
            return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);

                // Compared by reference with TrackInfo.empty(); that instance or null means no
                // stream status.
                if ((shoutcastInfo == null) || (shoutcastInfo == TrackInfo.empty())) {
                    activity.trackInfoTitle = dialogItem.title;
                    activity.trackInfoShoutcast = "";
                } else {
                    // Example: item title "Station" and song title "Tune" give "Station", two line
                    // separators, then "Tune".
                    String nl = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0)
                        activity.trackInfoTitle = dialogItem.title + nl + nl + shoutcastInfo.getSongTitle();
                    else
                        activity.trackInfoTitle = dialogItem.title;
                    // Status block: online when serverStatus is non-zero, then current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    activity.trackInfoShoutcast =
                            activity.getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + activity.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + nl + activity.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + nl + activity.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + nl + activity.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = dialogItem.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);

                activity.isNewStatusUrl(dialogItem.uri);
            }
        });
    }

    /** Clears the running lookup task (the helpers call it before filling the fields). */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    /** Scrolls the info dialog back to the top for the newly filled fields. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Clears the pending item once its lookup has a result. */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * A null uri counts as not new, so such a live stream opens the dialog with empty status.
     */
    private boolean isNewStatusUrl(String url) {
        return (url != null) && !url.equals(lastBadStatusUrl);
    }

    /**
     * Managed dialogs: each id is created once and cached until removeDialog, while
     * onPrepareDialog runs on every showDialog. Id 3 is the indeterminate progress shown during a
     * lookup, and id 2 is the info view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next
                // showDialog(3) builds a new one; with no task pending it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case 2:
            {
                // A fresh view per creation; onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll view.
                trackInfoView = LayoutInflater.from(Audio521209.this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            // OK and cancel both clear the flag, so it saves as false afterwards.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track info fields, showing each section only when its value is
     * non-empty. For dialog 3 it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skips filling when the dialog is not meant to show or no view has been created
                // yet.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text all VISIBLE with the text set, or all GONE. A missing view is
                // skipped.
                View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.GONE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.GONE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.GONE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.GONE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackHeading != null)
                        trackHeading.setVisibility(View.GONE);
                    if (trackLine != null)
                        trackLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // Routes by item. No item posts a no-track runnable, and a live stream runs a
                // status task unless its uri is not new. An asset is opened as an
                // AssetFileDescriptor for LocalFileTask, and anything else is fetched by uri with
                // RemoteTrackTask.
                final AudioItem item = pendingTrackItem;
                // With no item to fetch, the progress dialog is removed with a toast in a posted
                // runnable, which runs after the current prepare returns.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio521209_NoTrackRunnable(this));
                    }
                    return;
                }
                else if (item.sourceType.isLiveStream()) {
                    // When the uri is not new, showTrackInfo is called directly with empty info.
                    if (isNewStatusUrl(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastStatusTask task = new ShoutcastStatusTask(new Audio521209_StatusListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    Audio521209_DetailsCallback metadataCallback = new Audio521209_DetailsCallback(this, item);

                    if (item.isAsset()) {
                        LocalFileTask assetTask = new LocalFileTask(metadataCallback);
                        pendingTask = assetTask;

                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; before
                            // the list arrives, the page's own folder is used.
                            String folder = playlist != null ? playlist.folder : "Audio521209/playlist_4";
                            // With folder "Audio521209/playlist_4" and uri "a.mp3" the path
                            // becomes "Audio521209/playlist_4/a.mp3"; a null or empty folder
                            // leaves the uri unchanged.
                            if ((folder != null) && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // No task is running after a failed open, so both fields are cleared
                            // before the failure runnable is posted.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio521209_AssetFailedRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackTask remoteTrackTask = new RemoteTrackTask(metadataCallback);
                        pendingTask = remoteTrackTask;
                        remoteTrackTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings page. With access granted and a request stored,
     * requestRingtonePermission resumes it; without access the request is dropped. super sees
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service while it plays this
     * list; otherwise they move only the local index and redraw, starting nothing. Shuffle toggles
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast. Play, pause and stop do
     * nothing before the service binds.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                audioServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * so onCreateOptionsMenu starts it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The deferred request is cleared even when there is no item to collapse.
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call and returns when the layout lacks one. With the service
     * on this playlist it enables seeking, sets range, position and times, starts the one-second
     * ticker while playing, and attaches the seek listener. Otherwise it resets to 0:00, shows the
     * no_track text, stops the blink and redraws the list.
     */
    private void updateServiceState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Check whether the service is playing this playlist
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view reference was dropped, as onStop and
                // playTrack do, or when the placeholder is shown, so a title set by a broadcast
                // survives.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                if (pos == -1) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }

                int total = audioService.getDuration();
                // A duration of -1 shows 0:00.
                if (total == -1)
                    setTotalTime("0:00");
                else
                    setTotalTime(TimeFormat.format(total));

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }

            // Replaced on every call. Only user drags act: with a service they always update the
            // time text, and they seek only while the service still plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            setPlayPauseVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a LOAD request naming the JSON file and the age limit in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.action.LOAD", null, this, Audio521209_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521209_playlist.json");

        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.action.SAVE", null, this, Audio521209_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521209_playlist.json");

        // The playlist travels through setCurrentPlaylist because the SAVE intent carries only the
        // file name.
        Audio521209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible, and pause only while this activity's list is
     * playing.
     */
    private void setPlayPauseVisibility(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unlisted modes restore the shuffle icon with the dimmed tint; SHUFFLE only
     * re-tints with primaryColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the repeat image button to correspond to the current repeat mode. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        switch (repeat) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                // setColorFilter replaces the current filter, so the SRC_IN primaryColor filter on
                // the next line is the one in effect.
                imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio521209.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are found on first use and cached in their fields.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so saved state keeps the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void stopTimeBlink() {
        // Visibility is restored after stopping because the blink may have left the view
        // INVISIBLE; with no view found yet, the blink is not stopped.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /** Hands the given playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list; a null service playlist skips straight to the hand-off
        // below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service holds another instance of the same list, the new list takes
                // over its position. It uses the service list's index if that still names the
                // service's current item, otherwise it searches for the current item by identity
                // and then by uri. A different list returns without a hand-off.
                if (!servicePlaylist.sameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephonyLocal = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephonyLocal = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephonyLocal;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone; each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio521209.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE have names; callers in this class pass
     * only these.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Formats "title (artist, album, year)" with missing parts left out and a shareable uri after
     * a space, or uses the uri alone when there is no title, then wraps the result in
     * listening_to. Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)";
     * no artist, album or year gives just "Song".
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Static so the background task can call it. True only when the cache service is bound, the
     * path is non-empty and the file it maps to exists on disk.
     */
    static boolean isCachedFileAvailable(Audio521209 activity, String path) {
        boolean available = false;
        if ((activity.audioCacheService != null) && (path != null) && (path.length() > 0)) {
            String itemPath = activity.audioCacheService.getItemPath(path);
            available = new File(itemPath).exists();
        }
        return available;
    }

    /**
     * Reconciles each playlist item's cache record with files on disk and with the service's
     * playback state off the UI thread, returning whether anything changed. The activity field
     * must be set before execute, and both loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521209 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean externalMediaAvailable = ConnectivityUtil.isCacheUsable();
                boolean autoCacheFiles = ConnectivityUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isThisTrack = audioItem.isSameTrack(activeItem);

                            // A record flagged downloaded whose file is gone loses the flag. A
                            // DOWNLOADED status without the flag regains it if the file exists, or
                            // drops to NONE.
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem item = audioCacheService.getCacheItem(fromUri);
                                if (item.downloaded) {
                                    boolean isThisItemFileAvailable = externalMediaAvailable
                                            && Audio521209.isCachedFileAvailable(activity, item.fileName);
                                    if (!isThisItemFileAvailable) {
                                        audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isThisItemFileAvailable = externalMediaAvailable
                                            && Audio521209.isCachedFileAvailable(activity, item.fileName);
                                    if (isThisItemFileAvailable)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemState(fromUri, CacheItem.Status.NONE);
                                    changed = true;
                                }

                                CacheItem.Status state = item.status;
                                // With downloads allowed, QUEUED items that are cacheable and not
                                // live are queued again. A PLAYING or STREAMING record that is not
                                // the service's current track of this list becomes STOPPED.
                                if (autoCacheFiles && (state == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isThisTrack) {
                                        audioCacheService.setItemState(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other player state skips to
                            // the next item without marking a change.
                            if (isPlayingThisPlaylist && isThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setItemState(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(fromUri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService.setItemState(fromUri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem item = audioCacheService.getCacheItem(fromUri);
                                boolean isThisItemFileAvailable;
                                if (item.downloaded) {
                                    isThisItemFileAvailable = externalMediaAvailable
                                            && Audio521209.isCachedFileAvailable(activity, item.fileName);
                                    if (!isThisItemFileAvailable) {
                                        audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    isThisItemFileAvailable = externalMediaAvailable
                                            && Audio521209.isCachedFileAvailable(activity, item.fileName);
                                    if (isThisItemFileAvailable)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemState(fromUri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancellation is checked after unboxing; a cancelled run does not redraw.
            boolean changed = (Boolean) result;
            if (isCancelled())
                return;
            if ((changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the playlist, reapply the stored modes,
     * sync the service and refresh the list and indicators. LOADED also saves and repaints the
     * controls, and EXPANDED hides the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field changes, so it compares the service's list
                // with the old one. It is true when the service has no list or its list shares the
                // old list's identity.
                boolean syncServiceToThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio521209.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521209.this.getShuffleMode();

                final Playlist newPlaylist = Audio521209_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override whatever the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (syncServiceToThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();

                    // Blink the elapsed time while paused.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncServiceToThis = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio521209.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521209.this.getShuffleMode();

                final Playlist newPlaylist = Audio521209_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncServiceToThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app950418.Audio521209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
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
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring every one of them unless the service is
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);

                // STATE must name an AudioService.PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        resetProgress();

                        setPlayPauseVisibility(false);
                        stopTimeBlink();

                        // On stop a real title is blanked, while the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateServiceState();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time. Preparing
                    // and Playing stop the blink through stopTimeBlink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                }

                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A text arriving while the player is stopped
                // and a real title is shown blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
                // A null message keeps the current title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
