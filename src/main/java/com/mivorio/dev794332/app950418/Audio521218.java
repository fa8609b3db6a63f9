/*
 * Shows one audio playlist in a RecyclerView, drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads, and keeps the controls in step with both. onCreate either
 * builds the playlist at once from resource arrays or asks Audio521218_PlaylistManager to load or
 * expand it. In the second case the manager's broadcasts later replace the playlist field and hand
 * it to the service. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them again, so the two calls must stay paired. Commands reach
 * the service as startService intents built from its action strings, while state, position and
 * now-playing broadcasts come back through AudioServiceReceiver into the seek bar, time labels and
 * play and pause buttons. The context menu sets ringtones through a chain of permission steps,
 * shares items, manages cache downloads and opens a track info dialog that background lookup tasks
 * fill.
 */
package com.mivorio.dev794332.app950418;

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

public class Audio521218 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Set from a palette swatch in onToolbarSwatchReady and painted behind the music controls; it
     * keeps its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, whether or not the title view exists. It is saved with
     * the instance state, and several paths compare it with the no_track string to decide whether
     * a title may be replaced.
     */
    private String statusText;
    /**
     * Filled when playerConnection connects and cleared in onDestroy; it stays null until binding
     * finishes, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection's onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. While it is null, the cache actions in the context menu fall back
     * to startService intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all receivers through it,
     * so it must exist before the first onStart, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache sync. onStop cancels it and drops the reference so its result is not applied
     * to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; it is null until that dialog has first been
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info body, saved under "TrackInfoScrollY" and applied
     * after layout in onPrepareDialog; a new lookup result resets it to 0 so a fresh dialog opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the texts of the track info dialog. fillTrackInfo
     * writes them, onPrepareDialog hides the heading, rule and text of any that is null or empty,
     * and all six survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means the progress dialog (id 3) is
     * waiting for a result; it is saved as a Parcelable, and on restore a non-null value counts as
     * an open track info in onCreate.
     */
    AudioItem contextTrackInfoItem;
    /**
     * The running detail lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Volatile because lookup callbacks may touch it from another thread. A live stream whose uri
     * equals this value gets no status lookup; the value is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the page's tracks go through the playlist manager, which loads, expands and saves
     * them; false when onCreate builds the list directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the service and the playlist are ready; every place
     * that acts on it clears it so playback is not started twice.
     */
    private boolean startPlaylistPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry whose action view is expanded to show progress while the manager
     * works. It is null before the menu exists and when needRefreshAction removed the entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show progress made before the menu existed; onCreateOptionsMenu acts on
     * it once refreshItem is available, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it is true for lists that go through the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and cancel
     * clear it, and it is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. It can be replaced by the service's own instance when both describe the
     * same list, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceApi cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it. The share texts use it to name the app.
     */
    int appLabelId = -1;
    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) carried across the permission
     * dialogs, the system permission request and the write settings screen, together with
     * pendingTrackIndex below; -1 in both means nothing is pending, and they are always reset
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Starting value for the main control tint and for secondaryColor below; applyToolbarTheme
     * replaces both during onCreate when the toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the player connection's callbacks, while bindRequested records that
     * bindService was called, so onStart does not bind a second time before the connection
     * arrives; onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, share sits in the toolbar as an action; when false, the share entry is removed
     * from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Alternates on each blink tick; the current time label is shown when it is true at tick time
     * and hidden otherwise.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, normally the main thread; lookup callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is played once when the
     * service and playlist are both ready and then reset to -1, so it applies at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. Connecting syncs the UI, reconciles the two playlists and
     * starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null, the null checks
            // below skip all playlist work and leave the UI in its idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled; isPlayingThisPlaylist, used
            // in the next check, compares the current playlist field with the service's list.
            updatePlayerUi();
            isSeekLogEnabled();
            // A paused service that is playing this list makes the current time blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startCurrentTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // A non-empty service list that isSamePlaylist matches is adopted, so the activity
                // and the service share one instance and its current index. An empty or missing
                // service list is replaced by ours. A non-empty list that does not match is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // isCacheLogEnabled always returns false, so these calls turn off resuming
                        // from the last position; the same holds in the else branch below.
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(isCacheLogEnabled());
                        isCacheLogEnabled();
                        // The adapter is pointed at the service's instance so the rows show its
                        // current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromLastPosition(isCacheLogEnabled());
                }
                isCacheLogEnabled();
                // An intent-requested track takes precedence over startPlaylistPending; both are
                // consumed here so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistPending = false;
                } else if (startPlaylistPending) {
                    playTrack(0);
                    startPlaylistPending = false;
                }
            }
            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // on the playlist or the service, both of which may have just changed.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file first, then passes this page's own cache file to
            // mergeAndDeleteCache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio521218_cache.dat");
            isCacheLogEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and listener are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheListener = null;
            isCacheLogEnabled();
        }
    };
    // Toggles the current time view on every tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Worked example: blinkVisible starts false, so tick 1 hides the label and sets it
                // true, tick 2 shows it and sets it false, and so on. stopCurrentTimeBlink forces
                // the label visible afterwards.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once a second. It schedules itself again only while
     * the service reports playing, so pausing or stopping ends the loop and updatePlayerUi starts
     * it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the next tick to that view; onStop
                        // drops the seekBar field, and the next updatePlayerUi looks it up again.
                        seekBar.postDelayed(Audio521218.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isSeekLogEnabled();
            }
        }
    };

    /**
     * Asks the shared checker whether the parent of this activity is reachable, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521218_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which onCreate expects to contain the controls stub and the
        // recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521218_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Swaps in the music controls layout before inflating; if inflate returns null, the
            // stub is hidden so no empty space remains.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated layout keeps the id it declares instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisibility swaps their
        // visibility often; it repeats this lookup if either is still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so
        // audio_main must contain R.id.recycler. setHasFixedSize tells RecyclerView that changes
        // to the items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; share texts pass it to AppInfo.getLabel when there is nothing else to
        // share.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True when the track info dialog was open or a lookup was still running when state was
        // saved. It makes loadPlaylist accept only a fresh file (max age 0) instead of one up to a
        // day old.
        boolean trackInfoWasOpen;
        if (bundle != null) {
            trackInfoWasOpen = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoWasOpen;
            lastBadStatusUrl = bundle.getString("LastBad7Html");
            // A pending lookup counts as open info, so a recreated activity reloads with max age 0
            // as well.
            contextTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (contextTrackInfoItem != null) {
                trackInfoWasOpen = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            // Defaults to 0, the top, when the key is absent.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title label before any service data arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWasOpen = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaylistPending = false;
        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing is started here; otherwise this method decides how to obtain the list.
        if (!Audio521218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521218_track_types, R.array.Audio521218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it is sent to the manager as
                // MAX_AGE_MILLISECS. With the info dialog involved, 0 is sent instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoWasOpen ? 86400000L : 0L);
            } else {
                // Lists that need no manager are built at once from four resource arrays in the
                // folder "Audio521218/playlist_8", with the stored shuffle and repeat modes and
                // the activity class name as id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio521218/playlist_8";
                Playlist.PlaylistExpander resourcesExpander = expander.withTracks(this, R.array.Audio521218_track_files, R.array.Audio521218_track_titles, R.array.Audio521218_track_descriptions, R.array.Audio521218_track_types);
                resourcesExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourcesExpander.shuffleMode = getShuffleMode();
                resourcesExpander.repeatMode = getRepeatMode();
                resourcesExpander.id = getClass().getName();
                playlist = resourcesExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only on a fresh start; a restore keeps the saved playlistExpandable and
            // needRefreshAction.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio521218_track_types, R.array.Audio521218_track_files);
            }
            // Shows progress in the toolbar while the manager is still expanding; if the menu does
            // not exist yet, the request is remembered.
            if (Audio521218_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Display.getRotation gives a Surface.ROTATION_* value, kept in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Chooses primaryColor and secondaryColor and tints the controls. A color of -1 takes the text
     * color of the toolbar_theme attribute; if that attribute does not resolve, the previous
     * primaryColor stays.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor is a dimmed primaryColor when the theme resolves, otherwise equal to it.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        // primaryColor goes to play, pause, the title, both times, prev and next; secondaryColor
        // goes to the shuffle and repeat indicators, which the indicator updates later switch to
        // primaryColor when a mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * swatchColor -1 means no swatch, so the controls keep their background; titleColor is passed
     * on as is, so -1 there also falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound unconditionally in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playbackType = PodcastPreferences.getPlaybackType(this);
        // bindRequested prevents a second bind when onStart runs again before the first connection
        // arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev794332.app950418.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app950418.broadcast.ERROR");
            // An intent without categories still matches a filter that lists DEFAULT, since only
            // categories on the intent must be present in the filter.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle state: disabled seek bar, 0:00 times
        // and the no_track title.
        updatePlayerUi();
    }

    /**
     * On returning from the stopped state, a manager-backed list acts on the status the manager
     * stored: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio521218_PlaylistManager.readStatusPreference(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        // A save is requested only when the manager is not already saving or expanding, so two
        // file operations do not overlap.
        if (playlistExpandable && !Audio521218_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a bind was requested, since bindService was already called for
        // it.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle and updatePlayerUi look them up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels the running lookup so its result is never applied to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        contextTrackInfoItem = null;
        // Stops the blink timer, whose runnable refers to this activity.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only present while a lookup is in progress; onCreate treats its presence as an open
        // track info.
        if (contextTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", contextTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember how far the track info dialog was scrolled
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise nothing is stored and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys match the reads in onCreate; renaming one on only one side silently loses
        // that value.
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
     * Starts a full expansion. A tracks-free playlist with the folder, modes and class id is
     * handed to the manager through setCurrentPlaylist, then the EXPAND intent carries the four
     * resource ids, the target file name and SAVE_AFTER_EXPANDING. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, and progress stays visible until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio521218/playlist_8";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio521218_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521218_track_files);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521218_track_titles);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521218_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521218_track_types);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521218_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context menu
        // listener and the row layout audio_list_row_audio521218; later calls only swap the
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio521218
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position, then starts any pending playback that needs the
        // service.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean serviceHasThisList;
            if (autoPlayTrack >= 0) {
                serviceHasThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !serviceHasThisList). Playback starts
                // when the service is stopped, or when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasThisList) {
                    // Example: the service is paused on another list and autoPlayTrack is 2, so
                    // track 2 plays; if the service is paused on this same list, nothing starts.
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so an intent request applies at most
                // once.
                autoPlayTrack = -1;
            } else {
                if (!startPlaylistPending) {
                    return;
                }

                serviceHasThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasThisList) {
                    playTrack(0);
                }
            }

            // Reached only when a request was acted on; both branches end with no pending start.
            startPlaylistPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position such as RecyclerView's NO_POSITION (-1) is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, then, only when the adapter has an item at that index and the
     * service is known, hands the list to the service and sends the play action with TRACK_INDEX.
     * Playback starts at 0 without resuming.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeFromLastPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // After a disconnect the service is bound again with the same play intent;
            // onServiceConnected then refreshes the UI, so that refresh is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev794332.app950418.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then stores its name
     * under "REPEAT_MODE" with a synchronous commit. A toast appears only for a non-empty message:
     * menu choices pass null, the indicator button passes text.
     */
    private void updateRepeatIndicatorAndSave(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local list; SEQUENTIAL only changes the mode
            // field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled separately only when hasSameOrder reports that it
            // differs from the local list, so a list shared with the service is not shuffled
            // twice. Without a local list, the service list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored "PLAYLIST_MODE" are updated even when neither list exists,
        // so the choice applies to the next list.
        updateShuffleIndicator(mode);
        SharedPreferences currentPrefs = getPrefs();
        if (currentPrefs != null) {
            SharedPreferences.Editor editor = currentPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; loadRepeatMode already defaults to OFF when nothing is stored,
     * so the playlist and service fallbacks apply only when it returns null.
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

    /**
     * Same order as getRepeatMode: stored preference (defaulting to SEQUENTIAL), then the
     * playlist, then the service, then SEQUENTIAL.
     */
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
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // As in loadRepeatMode, a stored value that is not a ShuffleMode name throws
        // IllegalArgumentException.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Reads "listIndex" from the activity's own preferences; 0, the top, when nothing was
            // saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index go alongside the scroll position
                    // only when a list exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Share is always shown as a toolbar action with the share icon when
            // shareActionEnabled is set.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for manager-backed lists; a progress request made before
        // the menu existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument form with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks "off" for SEQUENTIAL and "on" for any other shuffle mode.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK checks "single", ALL_TRACKS checks "all", and every other mode leaves
                // "off" checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before a full expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a list the repeat entries are not handled here and go on to super.
                if (playlist != null) {
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            // Share text priority: first the service's current title, unless it is the no-track
            // placeholder, plus the item's uri when it is shareable; then the local current item;
            // then the app label.
            case R.id.share: {
                // Example: the service plays "Song" whose uri "u" is shareable, so the text
                // becomes the listening_to text for "Song" followed by " u".
                String shareContent = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareContent = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareContent.length() > 0) {
                            shareContent = shareContent + " ";
                        }
                        shareContent = shareContent + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track but a local current item, describeItem supplies the
                    // text.
                    shareContent = describeItem(playlist.getCurrentItem());
                }

                // When every source yields an empty text, the app label is shared instead.
                String shareText = shareContent.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : shareContent;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Sends the stop action only when the service is known, but the item counts as
                // handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and isSamePlaylist matches the service's list with the local
        // one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // The item id of each entry is the track index, which onContextItemSelected reads back
        // with getItemId. Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only for an item that exists.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that can place calls.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes straight to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6, track info, is handled in the else branch; every other group is dispatched
        // below.
        if (groupId != 6) {
            Intent intent = null;
            boolean progressReset = false;
            switch (groupId) {
                // With write settings access, the ringtone request goes on to the storage
                // permission step; without it, the settings dialog comes first and
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                            break;
                        }
                        requestSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                            break;
                        }
                        requestSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                            break;
                        }
                        requestSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Shares the describeItem text, or the app label when that text is empty; a
                    // missing item or list shows an error toast instead.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                case 11:
                    // Groups 11 to 19 act on cache downloads and playback for the item id taken as
                    // a track index. Group 11 downloads a cacheable, non-live item and plays it
                    // when the download completes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep each PendingIntent
                            // separate, since PendingIntents with equal intents and the same
                            // request code would be shared.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX", Audio521218_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", title);
                            }
                            // A PendingIntent for loading the saved playlist file travels inside
                            // the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Audio521218_PlaylistManager.createLoadIntent(this, "Audio521218_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // The play request is wrapped so the cache side can fire it later; it
                            // goes to startDownload when the cache service is bound, or as the
                            // AUTOPLAY_INTENT extra otherwise.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Group 12 queues the same kind of download without playback.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download and needs the bound cache service; without it
                    // nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen item is the current
                    // track of the list the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFromLastPosition(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Group 18 rewinds: the playing current track is sought to 0 and its
                        // stored progress cleared; any other track only has its stored progress
                        // cleared, which needs the cache service. The rows are redrawn when
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeFromLastPosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Group 19 deletes the cached copy, directly or through a DELETE intent.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                // The chosen item is remembered before showing the progress dialog, because
                // onPrepareDialog for id 3 reads it to start the lookup.
                contextTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        // Every group except the default returns true, even when its conditions left nothing to
        // do.
        return true;
    }

    /**
     * Second step of setting a sound: makes sure storage writing is granted. Missing permission
     * leads to a rationale dialog or a direct system request that uses requestCode, which
     * onRequestPermissionsResult maps back. When it is granted, request codes 1, 2 and 3 become
     * types 1, 2 and 4, the values ringtoneTypeName names as ringtone, notification sound and
     * alarm sound.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining or cancelling clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is reused as the permission request code so the
                                // result comes back to the matching case.
                                ActivityCompat.requestPermissions(Audio521218.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after acting, and also when the code matched no type.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, which the system delivers when a request is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is dropped in every case, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not write system settings: a dialog whose OK opens the
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50; onActivityResult resumes
     * from there.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        // The task and pending item are cleared before posting, so a state save in the gap does
        // not restore a pending lookup.
        trackInfoTask = null;
        contextTrackInfoItem = null;
        if (handler != null) {
            // Posted so the dialog work runs on the handler's thread. Order: remove the progress
            // dialog, fill the fields, reset the scroll offset, set the flag that onPrepareDialog
            // checks, then show dialog 2.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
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
        trackInfoTask = null;
    }

    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        contextTrackInfoItem = null;
    }

    /**
     * True for a non-null uri that differs from lastBadStatusUrl.
     */
    private boolean isNewStatusUrl(String url) {
        // Returns true for a non-null uri that differs from lastBadStatusUrl.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info view; both OK and cancel clear showingTrackInfo so it is
            // not shown again after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels a running
                // lookup and removes the dialog so the next showDialog(3) builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            contextTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description follow one pattern: heading, rule
                // and text are shown together for a non-empty value and all three are gone
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied only in this branch, when a
                        // description is shown, and is posted so it runs after layout.
                        if (scrollView != null) {
                            // Restore the saved scroll position once layout has happened
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup for the remembered item.
            final AudioItem item = contextTrackInfoItem;
            if (item != null) {
                if (item.sourceType.isLiveStream()) {
                    // A live stream gets Shoutcast data unless its uri equals lastBadStatusUrl; in
                    // that case the dialog opens without data.
                    if (isNewStatusUrl(item.uri)) {
                        contextTrackInfoItem = item;
                        // A live stream gets a status lookup on its uri; the listener receives
                        // this activity and the item.
                        ShoutcastStatusTask shoutcastTask = new ShoutcastStatusTask(new Audio521218_StatusListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose uri matches lastBadStatusUrl gets the empty result at
                    // once.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                contextTrackInfoItem = item;
                // Files and assets come back as tags: artist, album and year.
                Audio521218_DetailsCallback fileListener = new Audio521218_DetailsCallback(this, item);
                if (item.isAsset()) {
                    LocalFileTask assetTask = new LocalFileTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio521218/playlist_8";
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder uses the uri alone. Before the list arrives, the page's own
                        // folder is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the path is not among the assets or the
                        // asset is stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the task and item are cleared and
                        // Audio521218_AssetFailedRunnable is posted with the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        contextTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio521218_AssetFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are not assets get a remote lookup on their uri.
                RemoteTrackTask metadataTask = new RemoteTrackTask(fileListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch. The progress dialog is removed once this
            // callback has returned, and a toast says so.
            if (handler != null) {
                // Posted rather than run here, so it runs after this callback returns.
                handler.post(new Audio521218_NoTrackRunnable(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen. If access is now granted and both pending
        // values are set, the request resumes at the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes go to super unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony manager still counts
        // as able to place calls.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order: storage mounted, a list, a valid index, not a live stream, and for type 1 a
     * device that can place calls. Each failure shows its own toast; on success SetRingtoneService
     * gets the item, the list folder and the type, and reports back through the RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 4 to alarm sound, 1 to ringtone and 2 to notification sound; any other value throws,
     * for example 3 gives "Invalid type: 3". Request code 3 is turned into 4 before reaching here,
     * so it does not throw.
     */
    private String ringtoneTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", album "B", year "Y"
     * gives "Song (A, B, Y)"; with only artist and year, "Song (A, Y)". A shareable uri is
     * appended after a space, an item without a title uses its uri alone, and the result is always
     * wrapped in the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the list to the service and plays its current index, or index 0 when there
                // is no list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // When the service plays this list, it gets the previous action; otherwise only
                // the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: service action when playing this list, otherwise a manual
                // local move.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        updateRepeatIndicatorAndSave(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        updateRepeatIndicatorAndSave(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        updateRepeatIndicatorAndSave(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The live path runs only when the service plays this list; every other case falls
            // through to the idle reset at the end.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no title is
                    // known, or the no_track text is showing, so a title from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. A drag seeks the service only when it
                // plays this list, but the label follows the finger either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar at 0, play button shown, both times 0:00, the no_track
            // title, no blinking, rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopCurrentTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved file no older than maxAge milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.action.LOAD", null, this, Audio521218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521218_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.action.SAVE", null, this, Audio521218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME", "Audio521218_playlist.json");
        // The list goes to the manager through its static setter, because the SAVE intent carries
        // only the file name.
        Audio521218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Example: the service plays another list, so playing is true but showPause is false and
        // play stays visible. When both buttons exist, exactly one is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the drawable and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary; OFF and any other mode show the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the text of the previous one instead
        // of queueing another toast.
        if (message == null) return;
        if (message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time labels are looked up once and cached; a missing view makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so saved state and later
        // comparisons still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopCurrentTimeBlink() {
        // Leaves the label visible, so blinking never ends with the time hidden; nothing happens
        // before the label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileExisting(String fileName) {
        // The file name is resolved to a path by the cache service; no cache service or an empty
        // name counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, TrackInfo result) {
        // TrackInfo.empty() is compared by identity. Only a real result adds the description
        // and the listener lines. With data, the title is the item title, a blank line, then the
        // description.
        if (result != null && result != TrackInfo.empty()) {
            // Example: item title "T" and song title "S" give "T", a blank line, then "S". The
            // status block has five lines: online or offline by serverStatus, current and unique
            // listeners, peak, maximum and bitrate.
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // With no result or the empty one, only the item title remains and the status text is
            // emptied.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows, and the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        // Delegates to TimeFormat.format with the position in milliseconds.
        return TimeFormat.format(millis);
    }

    /**
     * Resets the bar to 0 and the label to 0:00, looking the bar up if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startCurrentTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validateState();
                // When the service already holds the activity's current instance, its index is
                // left as it is and only the player state is copied.
                if (!serviceList.sameInstance(playlist)) {
                    // A service list that isSamePlaylist does not match is left alone and the new
                    // list is not handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is kept when its list still has the service's current
                    // item at that index; otherwise the item is searched in the new list, first as
                    // an item, then by uri. Example: the service is at 2 but its item now sits at
                    // 5 in the new list, so the new list gets 5.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(currentServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied so the new list reports the same playback
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateIndicators() {
        // Reads the effective modes, preference first, and repaints both indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isUiLogEnabled() {
        return true;
    }

    private static boolean isSeekLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    private static boolean isCacheLogEnabled() {
        // Always false; onServiceConnected passes this value to setResumeFromLastPosition.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The activity type string "Audio" for analytics.
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setServicePlaylist = true;
            // A loaded list replaces the current one with the stored modes applied. It is handed
            // to the service only when the service exists and holds no list or one that matches
            // the old local list; otherwise syncPlaylistWithService decides.
            if ("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list is read from the manager's static holder; the broadcast itself does not
                // carry it.
                Playlist loadedPlaylist = Audio521218_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // A save is requested right after loading, with the loaded list handed back to
                    // the manager.
                    requestPlaylistSave();
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isUiLogEnabled();
                    updatePlayerUi();
                    isSeekLogEnabled();
                    // A paused service on this list makes the time blink again after the refresh.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startCurrentTimeBlink();
                    }
                    isCacheLogEnabled();
                }
                return;
            }
            if ("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt by a full expansion.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the extra save, since expansion was started
                // with SAVE_AFTER_EXPANDING; progress is hidden whether or not a list arrived.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio521218_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheLogEnabled();
                }
                hideRefreshItem();
                return;
            }
            if (!"com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app950418.Audio521218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes the screen, by hiding progress.
                String statusExtra = intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLogEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                String state = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00 without blinking.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar, shows play and blanks the title unless it shows
                        // no_track.
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopCurrentTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the once-a-second loop.
                        isUiLogEnabled();
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        stopCurrentTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        setPlayPauseVisibility(false);
                        startCurrentTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row shows its track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isSeekLogEnabled();
                return;
            }
            if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; while stopped with a
                // real title showing, any incoming text blanks the title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title slot.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio521218 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true when any cache state was changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached says whether cached files may be used; autoDownload says whether
                // queued downloads may start.
                boolean keepCached = ConnectivityUtil.isCacheUsable();
                boolean autoDownload = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, and
                    // isCurrent matters only when playlistSync is true.
                    AudioItem current = playlistSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone, or may not be used, is
                                    // cleared.
                                    if (!(keepCached && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued items are enqueued again only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playlistSync || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped current track is skipped by continue
                            // and does not set changed.
                            if (playlistSync && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED status are
                    // repaired, by the same rules as above; playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
