/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls a bound AudioService.
 * Play, pause, stop, seek, previous and next requests go to that service as start intents, and its
 * local broadcasts come back through AudioServiceReceiver to update the seek bar, time labels,
 * title and rows. Expandable playlists are loaded, expanded and saved in the background by
 * Audio521219_PlaylistManager, which hands each list over through its static current-playlist slot
 * and reports through PlaylistManagerReceiver. Other playlists are built at once from resource
 * arrays. Shuffle and repeat modes persist in shared preferences and are applied to both the local
 * and the service playlist. Bindings and receivers are set up in onStart and released in onStop,
 * so those two methods must stay paired.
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
 * Implements the click listener for the transport and mode buttons, and the adapter's row-click
 * and row-context-menu listeners, so rows and buttons both end up in playTrack, the mode setters
 * or the context-menu handler below.
 */
public class Audio521219 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 until onCreate resolves it from AppInfo.
     */
    int appLabelId = -1;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so repeated onStart calls without an onStop never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this task with interruption allowed and drops the reference, so a later sync
     * needs a fresh instance.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the info dialog; onSaveInstanceState reads its scroll view to
     * keep the reader's scroll offset across recreation.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the info dialog's content: showTrackInfo or the lookup helpers
     * write them, onPrepareDialog reads them, and they are saved and restored through the instance
     * bundle so the dialog can be refilled after a rotation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. While it is non-null the progress dialog is
     * considered active; it is parcelled on save, and onCreate treats a restored item as active
     * track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Ids for the showDialog and onCreateDialog mechanism: 2 is the finished info dialog, 3 the
     * indeterminate progress dialog shown while details are fetched.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null when results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewStatusUrl: a live-stream URL equal to this value skips the status request.
     * It is saved and restored with the instance state and is volatile for visibility across
     * threads.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onRestart reloads, onStop saves, refresh runs through expandPlaylist, and whether
     * the refresh menu action exists.
     */
    private boolean playlistExpandable;

    /**
     * Passed as the MAX_AGE_MILLISECS extra of the manager's LOAD action. 86,400,000 ms is 24 × 60
     * × 60 × 1000.
     */
    private static final long AUTOMATIC_REFRESH_MILLISECS = 86400000L; // one day

    /**
     * The same file name is given to LOAD, SAVE, EXPAND and the load intent built for
     * download-and-play, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio521219_playlist.json";

    private int toolbarColor;

    /**
     * A parked sound request (1 ringtone, 2 notification, 3 alarm) and the row it targets, kept
     * across the permission dialog and the system settings screen. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Period of the progress loop: while the service plays, the seek bar and the current-time
     * label are refreshed once every 1000 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 1000L;

    /**
     * Set from the binders in the two connection callbacks. Binding completes asynchronously after
     * onStart, so every use checks these references for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean cacheServiceBound;

    /**
     * When true, track 0 is played once both a playlist and the service are available; onCreate
     * resets it to false and each autoplay path clears it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the refresh action was removed or the options menu has not been created yet;
     * startRefreshAnimation then only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is also saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Replaced wholesale when the manager delivers a loaded or expanded list, and swapped for the
     * service's own instance when onServiceConnected finds both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceApi cacheEntry;

    /**
     * View references looked up lazily and cached. onStop sets seekBar and trackTitleText to null,
     * which ends the progress loop and forces the title view to be found again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, compared
     * against the no-track string in several places, and saved in the instance bundle.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * A single reused Toast, so rapid mode changes replace the shown text instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;

    /**
     * accentColor tints active icons and text, defaultColor tints inactive mode indicators. Both
     * start as white with alpha 0xDF until applyColors resolves colors from the theme or the
     * toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultColor = 0xDFFFFFFF;

    /**
     * Switches for the context-menu entries and the toolbar share action. The menu switches are
     * checked both when building the row menu and again when handling a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread; showTrackInfo and the failure paths rely on this to touch dialogs from lookup
     * callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
    * Whether to handle setting custom window colors
    * @return true if you want the activity to handle custom window colors
    */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wires views and listeners, restores dialog and refresh state from the bundle, then either
     * asks the manager for an expandable playlist or builds a fixed one synchronously, and finally
     * applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521219_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with the id declared in its own
        // layout. When no stub is found, the controls are taken to be already in the layout and
        // the lookups below still find them.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
        // while the fields are null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share paths use it for the app label when no track text
        // is available.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoActive;

        // State is restored here rather than in onRestoreInstanceState because the playlist
        // decision below depends on whether track info was showing or being fetched.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            // A restored lookup item marks track info as active even when the dialog flag is
            // false, so a rotation during a lookup does not request the one-day automatic refresh.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once instead of waiting for the service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // AutoPlayTrack names a row to start once both the playlist and the service exist; -1
        // means no autoplay.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its coming broadcast will deliver the
        // playlist, so no second request is made and the saved flags are kept.
        if (!Audio521219_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from PLAYLIST_FILE_NAME in the background. Others are
            // built synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521219_track_types, R.array.Audio521219_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is active and one day otherwise. Example:
                // a fresh launch sends 86,400,000; a rotation with the info dialog open sends 0.
                long refreshIfOlderThan = 0L;
                if (!showingTrackInfo && !trackInfoActive) {
                    refreshIfOlderThan = AUTOMATIC_REFRESH_MILLISECS;
                }
                schedulePlaylistLoad(refreshIfOlderThan);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // This is the same folder as in expandPlaylist; both paths build the playlist under
                // one folder.
                pe.folder = "Audio521219/playlist_9";
                Playlist.PlaylistExpander expander = pe.withTracks(this, R.array.Audio521219_track_files,
                        R.array.Audio521219_track_titles, R.array.Audio521219_track_descriptions,
                        R.array.Audio521219_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            // Only a fresh start computes expandability here; after recreation the value came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521219_track_types, R.array.Audio521219_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion that was still running before the activity was
            // recreated.
            if (Audio521219_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is captured once at creation; it stays -1 if no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the value applyColors treats as "no swatch yet", so colors come from the
        // toolbar theme until onToolbarSwatchReady supplies a primary.
        applyColors(Color.WHITE);
    }

    /**
     * Given white, the accent becomes the toolbar theme's text color; given anything else, the
     * accent is that color. defaultColor is then what ThemeUtils.getDimmedColor returns for the
     * accent, or the accent itself when the theme attribute is 0. Play, pause, previous, next,
     * title and both time labels use the accent; shuffle and repeat use defaultColor. Example:
     * primary 0xFF2196F3 tints the transport icons with it and the mode icons with its dimmed
     * variant.
     */
    private void applyColors(int colorPrimary) {
        if (colorPrimary == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = colorPrimary;
        }
        defaultColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playIconView = (ImageView)findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIconView = (ImageView)findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(accentColor);
        }

        ImageView prevIconView = (ImageView)findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIconView = (ImageView)findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
        }
    }


    /**
     * A white primaryDark leaves the controls' background and toolbarColor unchanged, but
     * applyColors still runs with primary, which itself falls back to the theme when white.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        if (primaryDark != Color.WHITE) {
            toolbarColor = primaryDark;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primary);
    }

    /**
     * Binds the cache and player services and registers the three receivers; onStop must undo
     * exactly these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache binding is made on every start and released on every stop, so these two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerMode = PodcastPreferences.getPlaybackType(this);

        // serviceBinding blocks a second bind while an earlier one has not been released;
        // playTrack sets the same flag when it binds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel in the binding intent itself.
            Intent intent = new Intent("com.mivorio.dev794332.app950418.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app950418.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the idle state at once; onServiceConnected calls updateControls again once the
        // service is available.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an EXPANDED status re-runs expansion, a
        // SAVED status reloads with the one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            switch (Audio521219_PlaylistManager.readStatusPreference(this)) {
                case EXPANDED:
                    expandPlaylist();
                    return;
                case SAVED:
                    schedulePlaylistLoad(AUTOMATIC_REFRESH_MILLISECS);
                    return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state and index in the activity's
        // own preferences before the screen goes away.
        saveListState();

        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        // The list is saved unless the manager is already saving or expanding, which would write
        // the same file.
        if (playlistExpandable && !Audio521219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also needed while a bind is still pending, because bindService has already
        // been called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar ends the progress loop at its next run; clearing trackTitleText forces
        // a fresh view lookup when the title is set again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the pending item, then stops the blinker and
        // releases the service reference before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is written only while one is pending, so a null restore in onCreate
        // means no lookup was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and onCreate restores the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist and the
     * resources through extras. The expanded list is saved to PLAYLIST_FILE_NAME, and the spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521219_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio521219/playlist_9";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        // The shell carries folder, modes and id; the track resource ids travel separately as
        // extras below.
        Audio521219_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521219_track_files);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521219_track_titles);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521219_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521219_track_types);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The EXPANDED handler below sends no SAVE of its own, unlike the LOADED one, so saving
        // after expansion depends on this flag.
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * saved scroll row, then consumes a pending autoplay. Playback starts only if the service is
     * stopped, or paused on a different playlist. Example: AutoPlayTrack 3 while the service is
     * paused on this same list leaves it paused and still clears the index. Without a playlist or
     * service the request stays for onServiceConnected.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521219);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean autoPlayTrack = (autoPlayTrackIndex >= 0);
            if (autoPlayTrack) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (startPlayback) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (startPlayback) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index first, then hands the whole playlist to the service and starts the
     * given track from position 0 without resuming. Nothing is sent when the adapter has no item
     * at that index or the service is not bound yet. When the binding flag is down, the same play
     * intent is used to bind again; otherwise the controls refresh at once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeFromLastPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Holds the shuffle and repeat modes, separate from the per-activity getPreferences store used
     * for scroll state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app950418.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists the
     * enum name with a synchronous commit, and toasts only non-empty text; menu selections pass
     * null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String newModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (newModeText != null && newModeText.length() > 0) {
            showToast(newModeText);
        }
    }

    /**
     * Shuffles the local list, then shuffles the service's list only when its order differs from
     * the local one. When both are the same instance the local shuffle already changed it, so it
     * is not shuffled twice. Without a local playlist the service list is shuffled every time
     * SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String newModeText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                    if (needShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (newModeText != null && newModeText.length() > 0) {
            showToast(newModeText);
        }
    }

    /**
     * The stored preference wins; the fallbacks to the playlist, the service and OFF apply only
     * when getStoredRepeatMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = getStoredRepeatMode();
        if (playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistRepeatMode = audioService.getRepeatMode();
            } else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistRepeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then SEQUENTIAL
     * when none of them is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = getStoredShuffleMode();
        if (playlistShuffleMode == null) {
            if (playlist != null) {
                playlistShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistShuffleMode = audioService.getShuffleMode();
            } else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistShuffleMode;
    }

    /**
     * A missing key defaults to OFF, so the result is non-null whenever preferences exist. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode storedRepeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            storedRepeatMode =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return storedRepeatMode;
    }

    /**
     * A missing key defaults to SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistShuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, for example with an empty
     * list or a row taller than the screen, 0 is stored.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only when both sides exist and isSamePlaylist matches; receivers and controls use it to
     * ignore state from other playlists on the shared service.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon or removed; the refresh item is kept
     * only when needRefreshAction holds, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; repeat
     * selects the off entry for OFF or any unlisted value.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items not marked handled fall through to the superclass. The shuffle cases leave handled
     * false, so after changing the mode they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll row first, then re-expands; the spinner runs until the
            // manager reports expansion or an expansion error.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text prefers the service's now-playing text followed by the playing item's URI
            // when shareable, then the local current item, then the app label. Example: now
            // playing "Song A" with a shareable URI gives listening_to formatted with "Song A", a
            // space, then the URI. The no-track string is not used as track text.
            case R.id.share:
                String postText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (postText.length() > 0) {
                            postText = postText + " ";
                        }
                        postText = postText + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    postText = buildListeningText(playlist.getCurrentItem());
                }
                if (postText.length() == 0) {
                    postText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries need a local playlist; without one they are left unhandled and go to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the row menu. The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row position, which onContextItemSelected
     * reads back. The ringtone entry appears only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the row. Groups 11 to 19 act on the
     * service and the cache for that row; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        int position = item.getItemId();

        // Item id -1 carries no row, so the selection goes to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound first needs write-settings permission; without it
                        // the request is parked and the user is sent to the system screen through
                        // requestWriteSettings.
                        if (canWriteSettings()) {
                            startSaveAction(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:   // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveAction(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveAction(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String postText = buildListeningText(audioItem);
                                if (postText.length() == 0) {
                                    postText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, postText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup
                // for it.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Reset rewinds the service when this row is its current track on this playlist,
                // and clears the row's stored progress in the cache; the rows are redrawn only
                // when one of these happened.
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Play and re-start take the same path through playTrack.
                case 15: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 14:  // re-start
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Stop and pause act only when the row is the service's current track on this
                // playlist; other rows are ignored.
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean needStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (needStop) {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean needPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (needPause) {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Download-and-play builds a PendingIntent that asks the service to play this row,
                // carrying the playlist id, the manager's action prefix, the title and a pending
                // LOAD intent for the saved playlist file. Each PendingIntent gets a fresh request
                // code from IdGenerator because, with flags 0, a matching earlier PendingIntent
                // would be returned with its old extras.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist p = playlist;
                            String trackTitleString = audioItem.title;
                            PendingIntent autoPlayIntent;
                            Intent autoPlayServiceIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", position);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX", Audio521219_PlaylistManager.getActionPrefix());
                            if (trackTitleString != null && !trackTitleString.isEmpty()) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", trackTitleString);
                            }
                            Intent autoPlayPlaylistLoadIntent = Audio521219_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), autoPlayPlaylistLoadIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // The bound cache service is called directly; without a binding
                                // the same request goes out as a DOWNLOAD start intent with the
                                // autoplay intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Plain download queues the item without an autoplay intent, and only for
                // cacheable sources that are not live streams.
                case 12: // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Delete asks the cache to remove the item's stored data, directly or through a
                // DELETE start intent.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels the item's download and needs the bound cache service; without
                // it nothing happens.
                case 13: // download to cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the selection, even when its checks stopped it from
            // doing anything.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Parks the request, then checks storage permission: if missing, it asks for it, with a
     * rationale dialog first when the platform says one is due, and returns. The permission
     * request uses the same code 1 to 3 so onRequestPermissionsResult can map it back. With
     * permission granted the sound is set at once and the parked pair cleared.
     */
    private void startSaveAction(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, so it
                                // must still hold the code parked above.
                                ActivityCompat.requestPermissions(Audio521219.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio521219.this.pendingRequestCode = -1;
                                Audio521219.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio521219.this.pendingRequestCode = -1;
                        Audio521219.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant;
     * cancelling the dialog goes through the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 come from startSaveAction; on a grant the sound is set for the parked row. An
     * empty result array, as for an interrupted request, counts as denied. Any result clears the
     * parked request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request and offers the system write-settings screen for this package;
     * onActivityResult checks the permission again and replays the parked save.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio521219.this.pendingRequestCode = -1;
                        Audio521219.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio521219.this.pendingRequestCode = -1;
                Audio521219.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called from a lookup callback. The task and pending item are cleared at once, but dialog
     * work is posted to the main thread. With metadata other than the value TrackInfo.empty()
     * returns (compared by reference), the title gains the stream's song title after a blank line
     * and the status block lists online state, listeners and bitrate. Otherwise only the item's
     * title is used. Artist, album and year are blanked on both paths.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    if (metadata != null && metadata != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String line;
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Any non-zero serverStatus counts as online.
                        line = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        line += currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                        trackInfoShoutcast = line;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup helpers call these three around filling the fields from a tag result: the task
     * is done, a fresh dialog starts at the top, and no item is pending any more.
     */
    void clearTrackInfoTask() {
        // The lookup helpers call these three around filling the fields from a tag result; each
        // only resets its one field.
        trackInfoTask = null;
    }

    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * False for null and for the URL last recorded as bad; for live streams a false result skips
     * the status request.
     */
    private boolean isNewStatusUrl(String url) {
        return (url != null && !url.equals(lastBadStatusUrl));
    }

    /**
     * Dialogs are created once per id and reused, while onPrepareDialog fills them on each show.
     * The progress dialog is removed with removeDialog after use, so the next show builds a fresh
     * one with a new cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a rotation afterwards does not
                // reopen the dialog.
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, but only when
                // a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, status, description) shows
     * with its heading and divider only when its text is non-empty. For the progress dialog it
     * starts the lookup that fits the item: a status request for live streams, an asset read for
     * bundled files, a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // A restored dialog without showingTrackInfo keeps whatever content it had.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String text;
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout; scrolling before the
                                    // text is measured would be clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.sourceType.isLiveStream()) {
                        // A live-stream URL equal to the last bad one goes straight to
                        // showTrackInfo with empty metadata, so the item's own title and
                        // description are shown.
                        if (isNewStatusUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastStatusTask task = new ShoutcastStatusTask(new Audio521219_StatusListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Both file paths report through the same callback, which hands the result
                        // to the activity.
                        Audio521219_DetailsCallback callback = new Audio521219_DetailsCallback(this, item);
                        if (item.isAsset()) {
                            LocalFileTask fileTask = new LocalFileTask(callback);
                            trackInfoTask = fileTask;
                            try {
                                String fileUri = item.uri;
                                // Asset paths are resolved under the playlist folder, e.g. folder
                                // "audio" with URI "a.mp3" opens "audio/a.mp3". A null or empty
                                // folder opens the URI as is. Before the list arrives, the page's
                                // own folder is used.
                                String folder = playlist != null ? playlist.folder : "Audio521219/playlist_9";
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                // openFd throws an IOException for missing or compressed assets;
                                // the failure runnable is then posted instead of results.
                                AssetFileDescriptor fd = getAssets().openFd(fileUri);
                                fileTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio521219_AssetFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackTask remoteTask = new RemoteTrackTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item no lookup starts and the no-track runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio521219_NoTrackRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only the write-settings round trip is handled; the result code is ignored because the
     * permission is checked directly. On success the parked request goes through startSaveAction,
     * which may still ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSaveAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone when the telephony service is unavailable; otherwise a phone type of NONE,
     * as on a Wi-Fi-only tablet, means no phone.
     */
    private boolean hasPhone() {
        boolean phoneFound = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneFound =  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneFound;
    }

    /**
     * Checks storage, playlist, row and source before handing the item and the playlist folder to
     * SetRingtoneService. Live streams, and ringtones on devices without a phone, are refused with
     * a toast. SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean noPhone = !hasPhone();
                        if (!(ringtoneType == RingtoneManager.TYPE_RINGTONE && noPhone)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws, so callers must
     * pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    // Checks whether external storage is mounted
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * Formats the title with whichever of album, artist and year exist, then the URI if shareable,
     * into listening_to. Example: title "T", album "A", artist "B" gives "T (A, B)". Without a
     * title the bare URI is used, and with neither, listening_to is formatted with an empty
     * string.
     */
    private String buildListeningText(AudioItem item) {

        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0){
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Play hands the local playlist to the service and starts at the local current index, or 0
     * without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they just move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Shuffle toggles between the two modes and toasts the new one.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode each time.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

                return;
            }
        }
    }


    /**
     * Expanding the action view shows the spinner; without a menu item the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared either way, so a later menu build does not restart a stopped spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Row from the AutoPlayTrack extra, consumed by updatePlaylistAdapter or onServiceConnected,
     * whichever first finds both the playlist and the service; -1 when none.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * On connect, the service's playlist replaces the local one when both describe the same list,
     * so the screen shows the live instance with its index. An empty or missing service playlist
     * is replaced by the local one instead. Unlike updatePlaylistAdapter, a pending autoplay here
     * plays without checking whether the service is busy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            isVerboseLoggingEnabled();
            // A service paused on this list restarts the blinking time after recreation.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(isCacheEnabled());
                }
                isCacheEnabled();
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, then passes this screen's own cache file name
     * to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio521219_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheEntry = null;
            isCacheEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Each tick flips visibility; stopTimeBlink leaves the text visible.
                if (timeBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Next visibility to apply; it starts false, so the first tick hides the text.
     */
    private boolean timeBlinkOn = false;

    /**
     * This reschedules itself every PROGRESS_INTERVAL_MILLIS ms only while the service is playing. onStop
     * clears seekBar, so the next run returns without reposting and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means no position: the bar gets -1, which it clamps to its minimum, and the
                // label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentTimeString = TimeFormat.format(currentPosition);
                    setCurrentTime(currentTimeString);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Only a playing service keeps the loop alive; a pause or stop ends it until
                    // updateControls posts it again.
                    seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS);
                }
                return;
            }
            isVerboseLoggingEnabled();
        }
    };

    /**
     * Ignores every broadcast while the service plays another playlist or is unbound, so a shared
     * service does not overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                // The extra must carry the name of an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(newState);
                switch (playerState) {
                    // Preparing shows the pause button, stops blinking and resets the time to 0:00
                    // before a position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped looks the seek bar up again, since onStop may have cleared it; the
                    // title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-runs updateControls, which reloads the duration and posts the
                    // progress loop.
                    case Playing:
                        isPlaybackRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED applies only while the seek bar reference exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    isVerboseLoggingEnabled();
                }
            } else if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Empty text becomes the no-track string; while the service is stopped, any new
                // text is blanked unless the title already shows no-track. Example: stopped, title
                // "Song A", new text "Song B" → the title becomes empty.
                boolean needDefaultTrack = false;
                String newNowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
                if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                    needDefaultTrack = true;
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newNowPlayingText = "";
                    }
                }
                if (needDefaultTrack) {
                    newNowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(newNowPlayingText);
            } else if ("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app950418.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME; the answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void schedulePlaylistLoad(long refreshIfOlderThan) {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.LOAD", null, this, Audio521219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIfOlderThan);
        startService(intent);
    }

    /**
     * Adopts playlists delivered by the manager. Modes are re-applied from preferences over the
     * ones the delivered list carries, the service's current track is carried over, and a LOADED
     * list is sent back to be saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before this.playlist is replaced, so it compares the service with the
            // previous list; a service with no playlist also counts as matching.
            boolean audioServiceMatches = audioService != null ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
            if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio521219_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    // Sends the list back to the file with the re-applied modes and the
                    // carried-over index.
                    savePlaylist();
                    if (audioServiceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackRefreshEnabled();
                    updateControls();
                    isVerboseLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No loadable file falls back to a full expansion, which starts the spinner again.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio521219_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIndicators();
                    if (audioServiceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerStatus = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    // A status string that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only expansion failures stop the spinner; load and save failures change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list to write travels through the manager's static slot, so it is set before the service
     * is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521219.PlaylistManager.action.SAVE", null, this, Audio521219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio521219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            pauseVisible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with the accent; any other mode restores the
     * shuffle icon in defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon; the accent
     * marks an active mode and defaultColor marks OFF. In the ALL_TRACKS branch the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast is reused with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finds the view lazily and caches it; a missing view is skipped without error.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text survives recreation through
     * the bundle.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have stopped on a hidden tick;
     * does nothing until currentTimeText has been found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True from bindService until onStop; it keeps onStart from binding again while a connection
     * is pending or held.
     */
    private boolean serviceBinding;

    /**
     * Looks the seek bar up on every call. With the service on this playlist and a current track,
     * it sets max to the duration, shows position and total time, fills the title when it is
     * missing or shows no-track, and posts the progress loop if playing. Otherwise it resets bar,
     * times and buttons to the idle state with the no-track title.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTimeString = TimeFormat.format(currentPosition);
                        setCurrentTime(currentTimeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        String durationTimeString = TimeFormat.format(duration);
                        setTotalTime(durationTimeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only user drags seek, and only while the
                // service plays this playlist, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False without the cache service or a file name; otherwise checks whether a file exists at
     * the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Carries the service's current track over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service holds a different instance of the same list, its current index
                // is carried over; if that index is -1 or points at another track, the service's
                // current item is searched in the new list with indexOf, then by URI.
                if (!servicePlaylist.sameInstance(playlist)) {
                    // A service playing a different playlist keeps its list and state untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not an index was carried over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isPlaybackRefreshEnabled() {
        return true;
    }

    private static boolean isVerboseLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Walks the playlist in the background, reconciles each cache entry with the files on disk and
     * with the service's current track, and returns whether any entry changed so onPostExecute can
     * redraw the list. The activity field must be set before execute, since doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio521219 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] v) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistNeedsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // allowPrecaching holds isDownloadAllowed(); both are read once per run.
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean allowPrecaching = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, the item compared is AudioItem.empty(), so no row
                    // matches as the playing track.
                    AudioItem playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    playlistNeedsUpdate = false;
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameTrack = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A temporary entry stays temporary only while cacheUsable holds and
                                // its file exists. A DOWNLOADED entry becomes temporary under the
                                // same condition and is otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        playlistNeedsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.Status.NONE);
                                    }
                                    playlistNeedsUpdate = true;
                                }
                                CacheItem.Status entryState = cacheItem.status;
                                // QUEUED entries are queued again only when downloads are allowed
                                // and the item is a cacheable source that is not a live stream.
                                if (allowPrecaching && entryState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (entryState == CacheItem.Status.PLAYING || entryState == CacheItem.Status.STREAMING) {
                                    if (!playlistMatches || !sameTrack) {
                                        activity.audioCacheService.setItemState(key, CacheItem.Status.STOPPED);
                                        playlistNeedsUpdate = true;
                                    }
                                }
                            }
                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves the entry as it is.
                            if (playlistMatches && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.Status.PLAYING);
                                    }
                                    playlistNeedsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.Status.PAUSED);
                                    playlistNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    playlistNeedsUpdate = false;
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        playlistNeedsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.Status.NONE);
                                    }
                                    playlistNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean; false when the playlist or the cache service was missing.
            return playlistNeedsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistNeedsUpdate = (Boolean)result;
            // A cancelled task does not redraw, even if entries changed.
            if (!isCancelled()) {
                if (playlistNeedsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
