/*
 * Shows a fixed playlist of audio tracks in a RecyclerView, with transport controls, a seek bar
 * and a per-track context menu, and drives playback through a bound AudioService. The playlist is
 * either built straight from resource arrays in onCreate or loaded, expanded and saved by
 * Audio509746_PlaylistManager through started intents, with results coming back as local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop undoes all of it. The service connection and the PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * handlers reconcile the activity's playlist field with the service's list, so both can end up
 * sharing one instance. AudioServiceReceiver then keeps the seek bar, times, title and play/pause
 * buttons in step with the player. Context-menu actions go through write-settings and storage
 * permission steps to SetRingtoneService, through the cache service for downloads, or through a
 * track-info dialog whose background lookup calls back into showTrackInfo.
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * item-context-menu listener for PlaylistAdapter. refreshList passes `this` for all three roles
 * when it creates the adapter. Most state is held in fields and shared across lifecycle callbacks,
 * service callbacks and broadcast receivers, all of which run on the main thread; the exceptions
 * are CacheUpdateTask.doInBackground and whatever thread calls showTrackInfo.
 */
public class Audio509746 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    //region Fields
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Inflated when dialog 2 is first created, then reused. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll view so the vertical offset survives recreation.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved only while the dialog is
     * showing, restored in onCreate with 0 as the default, and set back to 0 whenever
     * showTrackInfo fills in fresh info.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the sections of the info dialog. onPrepareDialog hides the heading,
     * divider and text of any section whose string is null or empty. All six are saved and
     * restored, so the dialog can be rebuilt after rotation without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. Non-null means a lookup is in flight. It is saved as
     * "GettingTrackInfo", and when found on restore it makes onCreate request the playlist with a
     * max age of 0. It is cleared once a result arrives, on cancel, or on failure.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewStatusUrl. When a live stream's uri equals this value, the info dialog
     * skips the status fetch and shows the track with empty info. It is volatile so a write made
     * on another thread is seen by the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * In-process broadcast bus. All three receivers register on it in onStart and unregister in
     * onStop, so service and manager broadcasts are only handled while the activity is started.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Two flags track the binding. serviceBound is set when the connection arrives. serviceBinding
     * is set when bindService is called. onStart binds only when both are false, and onStop
     * unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects. Download, delete and restart actions call it directly
     * when it is non-null, and otherwise most of them fall back to sending an intent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheConnected;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * The metadata lookup currently running for the info dialog. Cancelling the progress dialog
     * and onDestroy both cancel it; showTrackInfo and clearTrackInfoTask drop the reference once a
     * result is in.
     */
    MetadataTask metadataTask;
    /**
     * Chooses the playlist path. When true, the list comes from Audio509746_PlaylistManager, by
     * load or expand, and is saved on stop. When false, it is built synchronously from resource
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, or null while the menu is not built yet or when the item was
     * removed. requestRefresh expands it when present and otherwise leaves a deferred request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred refresh-progress request. It is set by requestRefresh while no refresh item exists,
     * and replayed in onCreateOptionsMenu once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it once, and the share
     * fallback text uses it for the app's label.
     */
    int appLabelId = -1;
    /**
     * These flags gate the context-menu entries and the options-menu share item. They are checked
     * again on selection, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * These two hold the pending sound request while permission dialogs and screens are open. The
     * code is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist
     * row. -1 means nothing is pending. Every denial, cancel or completion resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance
     * (onServiceConnected) or by the manager's loaded or expanded list. Many methods treat null as
     * "no playlist yet".
     */
    private Playlist playlist;
    /**
     * Blink phase. It starts false, so the first blinker tick hides the current-time text and the
     * next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when the poster runs on another thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cached seek bar. onStop clears it, and updateUi or the Stopped state finds it again.
     * POSITION_CHANGED broadcasts are ignored while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title line through setTitleText. It is compared with the no_track
     * string to decide whether the title may be overwritten, and it is saved so onCreate can
     * restore it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheServiceApi pendingRequest;
    private int swatchColor;
    /**
     * Tint colors for the controls. applyColorScheme replaces both in onCreate and again when the
     * toolbar swatch is ready. inactiveColor is a dimmed form of activeColor whenever a toolbar
     * theme is found.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int displayRotation = -1;
    /**
     * Track to play on arrival, taken from the launching intent's "AutoPlayTrack" extra, with -1
     * meaning none. It is consumed by onServiceConnected or refreshList, whichever first has both
     * a playlist and a service, and is reset to -1 either way.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Service Connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the AudioService binding is live. It takes the service from the binder,
        // refreshes the controls, restarts the blinker for a paused player on this list, and then
        // reconciles playlists. If the service has no list or an empty one, it gets ours. If it
        // holds the same playlist, we adopt its instance so index and state are shared. If it
        // plays a different list, that list is left alone. Pending auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Works only for an in-process ServiceBinder; any other binder fails the cast. The null
            // checks below cover a service reference that has already gone.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateUi();

            // If the player state is paused, make sure the time indicator is blinking
            if ((audioService != null) && isCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // The service has nothing queued, so it takes our list and plays from the
                    // start, not from a remembered position.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's object lets index changes made by the service
                        // show up in this list without copying. The adapter is switched to the
                        // same instance.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // An explicit track from the intent takes precedence over playOnLoad. Both are
                    // cleared so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    } else if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared. serviceBinding stays as it was, so onStop still calls
            // unbindService for the connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same binder pattern as the audio connection. The cache named "audio_cache.dat" is
            // selected before the page-specific "Audio509746_cache.dat" name is passed to
            // mergeAndDeleteCache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio509746_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            pendingRequest = null;
        }
    };

    /**
     * Blink runnable for the current-time text while paused. Each tick applies the current phase
     * and then flips it, so the view alternates between invisible and visible. Tick timing belongs
     * to BlinkTimer, and stopBlink stops it and forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so ticks before that lookup
            // do nothing.
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    //endregion

    //region Overrides
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509746_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in a fixed order: the broadcast manager, the toolbar title, the inflated
     * control stub, the button listeners, the recycler view, restored state, intent extras, then
     * the playlist. The playlist path depends on whether the manager is busy and whether the list
     * is expandable. Volume keys, the banner, display rotation and the color scheme come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509746_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout instead of giving it the
        // stub's id. If inflation yields nothing, the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The button fields are filled here or lazily by setPlayPauseVisible, whichever runs
        // first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True when a lookup was pending at save time. Together with showingTrackInfo it picks the
        // max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means dialog 3 will be shown again by the managed-dialog
            // restore, and its prepare step starts a new lookup for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen, and also refills statusText through
            // setTitleText.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // The manager is idle, so this activity decides how to get a list. While it is loading or
        // expanding, the else branch waits for its broadcast instead of starting a second request.
        if (!Audio509746_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509746_track_types, R.array.Audio509746_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no info dialog shown or pending passes 86400000 ms,
                // which equals the 24*60*60*1000 used by onRestart. A restore with the info dialog
                // showing or a lookup pending passes 0. The meaning of the age is up to the
                // manager's LOAD action.
                long age = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(age);
            } else {
                // Non-expandable lists are built at once from the four resource arrays under the
                // folder "Audio509746/playlist_2". The stored shuffle and repeat modes are
                // applied, and the class name is used as the id. refreshList then shows the list
                // and may auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio509746/playlist_2";
                Playlist.PlaylistExpander loaded = expander.withTracks(
                        this,
                        R.array.Audio509746_track_files,
                        R.array.Audio509746_track_titles,
                        R.array.Audio509746_track_descriptions,
                        R.array.Audio509746_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from resources. On a restore the saved flags
            // stand. If the manager is expanding, the refresh indicator is requested, or deferred
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509746_track_types, R.array.Audio509746_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio509746_PlaylistManager.isExpanding(this)) {
                requestRefresh();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE selects the toolbar-theme path in applyColorScheme, so the first tint comes from
        // the theme, before any swatch arrives.
        applyColorScheme(Color.WHITE);
    }

    /**
     * Picks the control colors and tints the controls with them. WHITE means: take the toolbar
     * theme's text color, and keep the previous activeColor if the theme id is 0. Any other value
     * is used directly. inactiveColor starts equal to activeColor and is replaced by the theme's
     * dimmed form of it when a theme is found. Each view is tinted only if present.
     */
    private void applyColorScheme(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators start out in the inactive color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called with the toolbar swatch colors. A primary swatch other than WHITE becomes the control
     * strip's background. The light swatch always goes to applyColorScheme, and a WHITE light
     * swatch sends it down the theme path.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int lightSwatch) {
        if (primarySwatch != Color.WHITE) {
            swatchColor = primarySwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColorScheme(lightSwatch);
    }

    private static String getEventName() {
        // Example: "Audio".toLowerCase() + "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the cache service on every start, paired with the unbind in onStop. It binds
     * AudioService only when no binding is active or pending, and registers the three receivers on
     * the local bus. updateUi runs at the end, before either connection has arrived, using
     * whatever audioService reference is held at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 go into the bind intent, so the same intent is
            // what onServiceConnected's binder answers to.
            Intent intent = new Intent("com.mivorio.dev794332.app950418.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Manager broadcasts report load, save and expand outcomes. PlaylistManagerReceiver turns
        // them into playlist swaps, UI refreshes and refresh-indicator changes.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateUi();
    }

    /**
     * Runs only when returning from stopped, not on first launch. For expandable lists it
     * refreshes the banner and replays the manager's last status: EXPANDED expands again from
     * resources, and SAVED reloads with a max age of 86,400,000 ms. Other statuses do nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio509746_PlaylistManager.readStatusPreference(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Saving the list position here, not in onStop, captures the scroll before the activity might
     * be destroyed. refreshList restores it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in a fixed order. It unbinds the cache service and saves an expandable
     * playlist unless the manager is already saving or expanding. Then it cancels the cache task,
     * unbinds the audio service, unregisters the receivers, drops cached views and collapses the
     * refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);

        if (playlistExpandable) {
            if (!Audio509746_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // A pending binding, or one whose service disconnected, is undone too. Both flags are
            // reset so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        seekBar = null;

        cancelRefresh();
    }

    /**
     * Cancels a running lookup and forgets the pending item so no result is expected, stops the
     * blinker, and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is pending. Its presence on restore sets gettingTrackInfo in
        // onCreate.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Utility Methods
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509746_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio509746/playlist_2";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio509746_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509746_track_files);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509746_track_titles);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509746_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509746_track_types);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio509746_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        requestRefresh();
    }

    /**
     * Shows the current playlist field, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the saved row. If a service and a playlist are both present, a
     * pending auto-play runs now. It plays only if the service is stopped, or paused on another
     * playlist. If the service is playing, or paused on this list, nothing starts, but the request
     * is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509746));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: the service is paused on a different station list, so samePlaylist is false
            // and autoPlayTrack 2 starts row 2 here. The same pause on this list would keep its
            // position.
            if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playOnLoad = false;
        } else if (playOnLoad) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist)) {
                playTrack(0);
            }
            playOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Service control methods
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedEntry = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedEntry != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeFromLastPosition(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", position);
                startService(playIntent);

                // A null title view makes updateUi take the now-playing text from the service.
                trackTitleView = null;
                // If the connection has dropped but the old reference remains, the play intent is
                // used to bind again, and onServiceConnected refreshes the UI. Otherwise the UI is
                // refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }
    //endregion

    //region Preferences methods
    private SharedPreferences getPrefs() {
        // Preference file for REPEAT_MODE and PLAYLIST_MODE. The list position uses getPreferences
        // instead, which is a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev794332.app950418.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere in order: the service, the playlist, the icon, and
     * preferences. commit writes synchronously, so a getRepeatMode right after reads the new
     * value. A toast is shown only for non-empty text; the options menu passes null and stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, then updates the icon
     * and persists the mode. SHUFFLE reorders our list, and reorders the service's list only when
     * there is no local list or the two are not in the same order per hasSameOrder. SEQUENTIAL
     * only sets the flag; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns OFF when the key was never written, so
     * the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     * getShuffleMode follows the same rule with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name.
        // In this class the key is written only by setRepeatMode using name().
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same rule as loadRepeatMode: the default is SEQUENTIAL, and an unknown stored name
        // throws IllegalArgumentException.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The top row that is fully visible is saved. NO_POSITION (-1), for example with an empty
        // list or no row fully visible, is stored as row 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        // Builds the options menu. Share is forced onto the toolbar with its icon when allowed and
        // removed otherwise. The refresh item is kept only when needRefreshAction is set. Keeping
        // it lets requestRefresh expand it, and a refresh requested before the menu existed is
        // replayed here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                requestRefresh();
            }
        } else {
            // Without a refresh item, requestRefresh can only set the deferred flag, and
            // cancelRefresh only clears it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries each time the menu opens, so they match the stored modes even
        // after the indicator buttons changed them. Any shuffle mode other than SEQUENTIAL checks
        // "on"; the repeat default case checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // handled decides whether the item also goes to the superclass. The shuffle cases leave it
        // false. The repeat cases set it only when a playlist exists, so without one the item
        // falls through to super.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved before the list is replaced, because refreshList scrolls
                // back to the saved row once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio509746.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is built in priority order. When the service has a track, the
                // now-playing text is wrapped in listening_to (unless it equals no_track),
                // followed by the item's uri if shareable. Otherwise it comes from
                // buildNowPlayingText for the list's current row, and last from listening_to with
                // the app label. Example: now playing "Song A" without a shareable uri gives
                // listening_to("Song A").
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(Audio509746.this, appLabelId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action, like the
                    // other transport commands.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Context menu
    // True when the audio service is playing the playlist shown here
    private boolean isCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. No playlist or an invalid index adds nothing. Track info
     * needs a non-null track, and ringtone also needs hasPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem currentTrack;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        currentTrack = playlist.getItem(position);
        if (currentTrack != null) {
            menu.setHeaderTitle(currentTrack.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the row position taken from the item id. -1 and unknown
     * groups go to super. Every handled group returns true, even when a guard stopped the action.
     * Besides the groups added by onCreateItemContextMenu, groups 11 to 19 handle downloads,
     * playback, progress reset and cache deletion.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentTrack;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                // Sound entries first need system-settings write access;
                // requestWriteSettingsPermission comes back through onActivityResult. They then
                // need storage write permission via requestSoundPermission. Only then does
                // setSystemSound run.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        currentTrack = playlist.getItem(position);
                        if (currentTrack != null) {
                            String shareText = buildNowPlayingText(currentTrack);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getLabel(Audio509746.this, appLabelId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio509746.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio509746.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // show track info
                if (playlist != null) {
                    currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        // The pending item must be set before showDialog(3), because
                        // onPrepareDialog for the progress dialog reads it to start the lookup.
                        pendingItem = currentTrack;
                        Audio509746.this.showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                // Download and play. It builds a PLAY intent for the row with the playlist id, the
                // manager's action prefix and the title when non-empty, plus a PendingIntent
                // wrapping the manager's load intent. All of it is wrapped in a PendingIntent
                // handed to the cache download. Fresh request codes from IdGenerator keep the
                // PendingIntents apart, since PendingIntent matching ignores extras. Live streams
                // and non-cacheable items are skipped.
                if (playlist != null) {
                    currentTrack = playlist.getItem(position);
                    if ((currentTrack != null) && currentTrack.isCacheable() && !currentTrack.sourceType.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = currentTrack.title;
                        Intent playIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX", Audio509746_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio509746_PlaylistManager.createLoadIntent(this, "Audio509746_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the uri, AUTOPLAY true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(currentTrack.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", currentTrack.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio509746.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                // Plain download: the same eligibility rules as above, and AUTOPLAY false in the
                // intent fallback.
                if (playlist != null) {
                    currentTrack = playlist.getItem(position);
                    if ((currentTrack != null) && currentTrack.isCacheable() && !currentTrack.sourceType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(currentTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", currentTrack.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        cacheService.cancelDownload(currentTrack.uri);
                    }
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service is on this playlist and this row is its
                // current index, so a long-press on another row cannot stop the playing track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // restart from the beginning
                // Restart from the beginning. On the playing row it seeks the player to 0 and
                // zeroes the stored progress. On other rows it zeroes only the stored progress,
                // which needs the cache service. The list is redrawn when anything was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(currentTrack.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", currentTrack.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then checks storage write permission. Granted means the sound is set at
     * once and the pending state cleared. If a rationale is due, a dialog asks first. Otherwise
     * the system prompt opens directly. The request code equals the type (1, 2 or 3), which is how
     * onRequestPermissionsResult maps the answer back.
     */
    private void requestSoundPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode equals the type passed in, since
                                        // it was stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio509746.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The pending state is left in place for onRequestPermissionsResult to use and
                // clear.
                return;
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by its `which` argument. Dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cancelled prompts deliver empty arrays, which count as denial. The pending state is
        // cleared after every result, including codes passed to super.
        switch (requestCode) {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and offers the system screen for modifying settings, opened for this
     * package with request code 50. onActivityResult matches that code and continues the chain.
     * The pending state stays set while the screen is open.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings action takes the target app as a "package:" uri.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the permission is granted at install, so only M and later need
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, access is checked again. If granted and a request is
        // pending, the chain moves on to the storage permission step with the saved type and row.
        // If not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True from showTrackInfo until the dialog's OK or cancel. It decides whether onPrepareDialog
     * fills dialog 2, whether the scroll offset is saved, and, with pendingItem, the load age
     * chosen in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Result entry point for lookups, safe to call from another thread. It forgets the task and
     * pending item at once, then posts the UI work: remove the progress dialog, fill the fields
     * and show dialog 2. TrackInfo.empty() is compared by reference, so only that exact instance
     * counts as no info. Artist, album and year are cleared here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    if ((info != null) && (info != TrackInfo.empty())) {
                        // Example: item title "Station" with song title "Tune" gives "Station",
                        // two line separators, then "Tune". An empty song title leaves just
                        // "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines: online or offline by serverStatus != 0, then current
                        // and unique listeners, peak, max and bitrate.
                        trackInfoShoutcast =
                                getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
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
                    Audio509746.this.showDialog(2);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /** Clears the running lookup task (the helpers call it before filling the fields). */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    /** Scrolls the info dialog back to the top for the newly filled fields. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /** Clears the pending item once its lookup has a result. */
    void clearPendingTrackItem() {
        pendingItem = null;
    }

    private boolean isNewStatusUrl(String url) {
        // Example: with lastBadStatusUrl "u1", the url "u1" gives false, so the fetch is skipped.
        // "u2" gives true. A null url always gives false.
        return (url != null) && (!url.equals(lastBadStatusUrl));
    }
    //endregion

    //region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs, created through showDialog and removed through removeDialog. A created
        // dialog is kept and reused until removed, so its content comes from onPrepareDialog on
        // each showing. Ids 2 and 3 are handled here and anything else goes to super.
        Dialog dialog;
        switch (id) {

            case 2: // show track info
                // Inflated with no parent because the AlertDialog hosts it. The field keeps it for
                // onPrepareDialog and for saving its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so a recreated activity
                                    // does not bring the info back.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            case 3: // temporary 'getting track info' progress dialog
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts when a task is running. cancel(true) interrupts it, and
                        // removeDialog drops the dialog so the next showing builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the saved fields, or starts the lookup for dialog 3. Each dialog-2
     * section shows its heading, divider and text when its string is non-empty, and hides all
     * three with GONE otherwise. For dialog 3 the lookup kind depends on the item: live stream
     * status, a bundled asset, or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // show track info
                // Does nothing when the flag is off or the view was never inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // A null or empty title falls back to the track_has_no_title string,
                            // so the title line is never blank.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (scHeader != null) {
                            scHeader.setVisibility(View.VISIBLE);
                        }
                        if (scDivider != null) {
                            scDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeader != null) {
                            scHeader.setVisibility(View.GONE);
                        }
                        if (scDivider != null) {
                            scDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. Scrolling now would be clamped to the old height. Example:
                                // an offset of 240 saved before rotation is restored with
                                // scrollTo(0, 240).
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch status only for a uri not marked bad. A bad one shows the
                    // title at once through showTrackInfo with empty info.
                    if (item.sourceType.isLiveStream()) {
                        boolean freshUrl = isNewStatusUrl(item.uri);
                        if (freshUrl) {
                            pendingItem = item;
                            ShoutcastStatusTask fetchTask = new ShoutcastStatusTask(new Audio509746_StatusListener(this, item));
                            metadataTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // For tracks that are not live streams, the callback shows the artist,
                        // album and year read from the file.
                        Audio509746_DetailsCallback metadataListener = new Audio509746_DetailsCallback(this, item);
                        if (item.isAsset()) {
                            LocalFileTask localTask = new LocalFileTask(metadataListener);
                            metadataTask = localTask;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio509746/playlist_2";
                                // Assets inside a playlist folder are opened as "folder/name". A
                                // null or empty folder uses the bare name. Before the list arrives,
                                // the page's own folder is used.
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // Example: folder "Audio509746/playlist_2" and uri "a.mp3" open
                                // "Audio509746/playlist_2/a.mp3" as a file descriptor. openFd
                                // throws when the asset is missing or cannot be opened that way.
                                localTask.execute(getAssets().openFd(assetName));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is dropped and the failure runnable
                                // is posted, not run inline, so it runs after this prepare call.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio509746_AssetFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackTask remoteTask = new RemoteTrackTask(metadataListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed with a toast on a later
                    // pass through the message loop, not during its own prepare call.
                    if (handler != null) {
                        handler.post(new Audio509746_NoTrackRunnable(this));
                    }
                }
                break;
            default:
                // nothing to do
                break;
        }
    }

    // Updates the cache state of the playlist's items in the background
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The task reads the playlist and both services through this reference from its background
         * thread.
         */
        Audio509746 activity;

        /**
         * Runs off the UI thread. It checks each playlist item's cache record against the file on
         * disk and, when the service is known, against the player state. It returns true when any
         * record changed. Both loops stop early when the task is cancelled. Nothing happens
         * without both a playlist and the cache service.
         */
        @Override
        protected Boolean doInBackground(Void... v) {
            Boolean listUpdated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When the cache is not usable, fileExists stays false, so every downloaded flag
                // is cleared and every DOWNLOADED record falls back to NONE.
                boolean cacheUsable = ConnectivityUtil.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    // If the service is playing our list of tracks, get the currently playing track
                    boolean serviceOnThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service plays another list, AudioItem.empty() is used as the current
                    // track, so playing or streaming marks on this list get reset to STOPPED.
                    AudioItem currentTrack = serviceOnThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        // Two repairs: a downloaded flag whose file is missing is cleared, and a
                        // DOWNLOADED status without the flag sets the flag if the file exists, or
                        // drops to NONE if not. Either repair marks the list as changed.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheUsable && (activity.cacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (!fileExists) {
                                    // If the file is missing, clear the downloaded flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheUsable && (activity.cacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued items are handed to the download queue again when downloads
                            // are allowed. That change is not counted as a list update.
                            if (downloadAllowed && (status == CacheItem.Status.QUEUED)) {
                                // If this is a pending download and we're on Wifi, download it
                                if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                // If this is marked as playing or streaming but isn't the current track, mark it as STOPPED.
                                if (!serviceOnThisPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // Mark the current track with the player's state
                        if (serviceOnThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                }
                                listUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing and queued states are
                    // left alone.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheUsable && (activity.cacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (!fileExists) {
                                    // If the file is missing, clear the downloaded flag
                                    activity.cacheService.setItemFlag(uri, false);
                                    listUpdated = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheUsable && (activity.cacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        fileExists = (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            return listUpdated;
        }

        @Override
        protected void onPostExecute(Boolean listUpdated) {
            // Runs on the UI thread and redraws the list only for a finished, changed run.
            if (!isCancelled() && listUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion

    //region Receivers and Handlers

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to manager results; the local bus delivers them on the main thread. Loaded and
     * expanded lists replace the playlist field, take over the stored modes, are synced with the
     * service and shown. Only a loaded list is saved back. NOT_LOADED falls back to expanding, and
     * ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist. A service with no list counts as the same. Example: if the
                // service plays another station list, this is false and the service keeps its own
                // list.
                boolean serviceHasSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio509746_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. syncServicePlaylist copies the service's current index and
                    // state into the new list before refreshList draws it and possibly auto-plays.
                    // savePlaylist then publishes the list with its modes, and only then is it
                    // handed back to the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();

                    // If the player state is paused, make sure the time indicator is blinking
                    if ((audioService != null) && isCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist asked the
                // manager to save after expanding. The refresh indicator is collapsed whether or
                // not a list arrived.
                boolean serviceHasSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio509746_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                cancelRefresh();
            } else if ("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            cancelRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Keeps the controls in step with the player, and only for the playlist shown here. State
         * changes set the title, buttons, seek bar and blink, and then redraw the list. Position
         * changes move the seek bar, text changes set the title, and errors replace the title with
         * the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // Ignore messages when the service isn't playing the displayed playlist
                return;
            }
            if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                // Always update the play/pause buttons and list adapter
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets the time to 0:00 before the
                        // new track has a position.
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again. The title
                        // is cleared unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        // ignore
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Ignored until the seek bar has been looked up again by updateUi or a Stopped
                    // state.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
                // Example: text "Song A" while the player is Stopped and the title is not no_track
                // is replaced by "", which keeps the title blank after a stop. Empty or missing
                // text shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
                if ((errorMessage != null)) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    //endregion

    //region UI control methods
    @Override
    public void onClick(View view) {
        // Routes control-strip taps by view id. Transport commands go to the service as started
        // intents. Previous and next fall back to moving the local index when the service is not
        // on this list. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF, each with a toast.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts its current row, or row 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio509746.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio509746.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * With a refresh item present, its action view is expanded now and no deferred request
     * remains. Otherwise the request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void requestRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and always drops a deferred request, so a menu built later
     * will not show progress.
     */
    private void cancelRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops the blinker and leaves the time visible. It returns early while the time view has not
     * been looked up yet.
     */
    private void stopBlink() {
        if ((blinker == null) || (currentTimeView == null)) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Polls the service once per 1000 ms while it is playing, reposting itself on the seek bar,
     * and stops when the player is not playing. A position of -1 shows 0:00. updateUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control strip from the service. When the service is on this list, the seek bar
     * is enabled and its max set to the duration. The title is taken from the service unless one
     * is already set, the times are filled (-1 shows 0:00), and polling starts when playing.
     * Otherwise everything resets to the no_track state and the list is redrawn. Nothing happens
     * without a seek bar.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not looked up yet, no title
                    // exists, or it shows no_track. This keeps an error or status text from being
                    // overwritten on every call.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every call, replacing the previous listener. Only user drags
                // seek, and only while the service is still on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is
        // passed through in milliseconds.
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.action.LOAD", null, Audio509746.this, Audio509746_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio509746_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE service starts, so
     * the save acts on this instance. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev794332.app950418.Audio509746.PlaylistManager.action.SAVE", null, Audio509746.this, Audio509746_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio509746_playlist.json");
        Audio509746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The pause button shows only while playing this screen's list, and the play button shows
     * otherwise, so exactly one of them is visible when both exist.
     */
    private void setPlayPauseVisible(boolean playing) {
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain drawable in the
     * active tint. OFF and any other mode use the plain drawable in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One reused toast, so rapid taps on shuffle or repeat replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTitleText(String trackTitle) {
        // statusText is updated even when the view is missing, so it is still saved and still
        // counts in the no_track comparisons.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    //endregion

    //region Helper methods
    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service with its position carried over. If the service's list
        // is another instance of a different playlist, it returns without handing over. Otherwise
        // the current index is taken from the service's list when it matches the service's current
        // item, or else found in the new list by item and then by uri. The player state is copied,
        // and the list is set on the service. With no service list it is handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validateState();
                if (!serviceList.sameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service's list has index 3, and item 3 equals the service's
                    // current item, so index 3 is kept. If it differs, the current item is
                    // searched for, and if it is not found the index stays -1 and is not applied.
                    if ((index == -1) || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on devices
     * without telephony, gives false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks run in a fixed order, each with its own toast: mounted storage, a playlist, a valid
     * row, not a live stream, and for ringtones a phone. The item, the playlist folder and the
     * sound type then go to SetRingtoneService. Its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(
                    Audio509746.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio509746.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem currentTrack = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (currentTrack == null) {
            Toast.makeText(Audio509746.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (currentTrack.sourceType.isLiveStream()) {
            Toast.makeText(
                    Audio509746.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if ((!hasPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Audio509746.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(Audio509746.this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", currentTrack);
        serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. In this class setSystemSound is called only with those three types.
     */
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount or removed storage makes setSystemSound
        // refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share sentence for a track. With a title it gives title, then a bracketed list of
     * whichever of artist, album and year are present, then the uri when shareable. Without a
     * title it gives the uri alone. The result is wrapped in listening_to. Example: title "Blue",
     * artist "Ann", year "1999", no album gives "Blue (Ann, 1999)" before wrapping.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String shareText = "";
        if (currentTrack != null) {
            String title = currentTrack.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                shareText = title;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (currentTrack.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentTrack.uri;
                }
            } else {
                String uri = currentTrack.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = currentTrack.uri;
                }
            }
        }
        // Nothing to tell leaves the text empty, so callers fall back to the app's name.
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    /**
     * When true, row 0 plays once a playlist and a service are both available. onServiceConnected
     * and refreshList clear it after use, and onCreate resets it.
     */
    private boolean playOnLoad = false;
    //endregion
}
