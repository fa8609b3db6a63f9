/*
 * Runs a music player screen that shows a track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound playback service and a bound cache service. onCreate either
 * builds the playlist from resource arrays at once or asks a separate playlist manager service to
 * load or expand it, and that service hands the result back through its static current-playlist
 * slot and a local broadcast caught by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes each. Between them, the service connection,
 * AudioServiceReceiver and progressUpdater keep the seek bar, times, title and play/pause buttons
 * in step with the service. Shuffle and repeat choices are stored in shared preferences and pushed
 * to both the local playlist and the service's copy, while a per-track context menu leads to
 * sharing, a track info dialog, cache actions and setting the track as a ringtone, notification or
 * alarm sound.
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
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks on the control buttons through onClick, and row clicks and row context-menu
 * creation from PlaylistAdapter, which gets this activity as both listeners in
 * refreshPlaylistAdapter. The fields playlist and audioService are the state most methods share:
 * nearly every action checks both for null and then asks isServiceOnThisPlaylist whether the
 * service holds this list.
 */
public class Audio509743 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  /**
   * Label resource id, -1 until onCreate looks it up through AppInfo once; it feeds the fallback
   * share text built from the app label when no track text is available.
   */
  int appLabelId = -1;

  private static boolean defaultEnabled = true;
  /**
   * One checker shared by every instance of this screen, since the field is static;
   * isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this,"material");
  }


  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio509743_activity_title);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  /**
   * Pending sound request, -1 when none. The type is 1, 2 or 3 (ringtone, notification, alarm),
   * the same numbers as the context-menu groups and the permission request codes.
   * checkPermissionThen and requestWriteSettings set both fields, and the grant, refusal, cancel
   * and result paths put them back to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Read again from PodcastPreferences on each onStart; STREAM is the value until then.
   */
  private PlaybackType playbackType = PlaybackType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the visible one rather
   * than queuing another toast behind it.
   */
  private Toast lastToast = null;
  /**
   * Both colours start as the same value and are replaced in applyToolbarColors; the dimmed one
   * tints the shuffle and repeat indicators when their mode is off.
   */
  private int toolbarNormalColor = 0xDfffffff;
  private int toolbarDimmedColor = 0xDfffffff;
  /**
   * Toolbar background from onToolbarSwatchReady, also painted behind the music controls.
   */
  private int toolbarColor;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Playback service, set in onServiceConnected and dropped in onDestroy. It is null before the
   * bind completes, so uses below are guarded by a null check or by isServiceOnThisPlaylist, which
   * returns false for null.
   */
  private AudioService audioService;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Order matters here: the control views must exist before listeners are set and before
   * applyToolbarColors tints them at the end, and the saved bundle must be read before the
   * playlist branch because showingTrackInfo and the pending item decide the load age.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio509743_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // onToolbarSwatchReady looks it up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View music_controls = stub.inflate();
      if (music_controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached in fields; the null checks keep an earlier lookup, and
    // updatePlayPauseButtons uses the same lazy pattern.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) imageButton.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not change the RecyclerView's own size, which lets it skip a full relayout on
    // adapter updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Looked up once per instance; -1 marks that it has not been read yet.
    if (appLabelId == -1) {
      appLabelId = AppInfo.getLabelId(this);
    }
    // True when a track info dialog was showing or a lookup had started at save time; it makes the
    // playlist load below pass a zero max age.
    boolean trackInfoPending = false;
    if (bundle != null) {
      // Restores the track info dialog state, the last failed status url, the status line and the
      // refresh flags that onSaveInstanceState wrote under the same keys.
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadStatusUrl = bundle.getString("LastBad7Html");
      // The item whose info lookup was still running is kept; onPrepareDialog reads it for dialog
      // 3 to start the lookup.
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      // The saved status line is shown at once instead of waiting for the service.
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction  = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Track to start once both the playlist and the service are ready; -1 means none.
      // refreshPlaylistAdapter and onServiceConnected each consume it and reset it to -1.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the playlist manager is idle, this screen chooses how to get its list. While the
    // manager is still loading or expanding, no new request is sent and the result arrives later
    // through PlaylistManagerReceiver.
    if (!Audio509743_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio509743_track_types, R.array.Audio509743_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean forcePlaylistLoad = showingTrackInfo || trackInfoPending;
        // The argument is the maximum age in milliseconds for the saved list: 86400000 is 24 × 60
        // × 60 × 1000, one day, and 0 is passed instead while track info is being restored.
        loadPlaylist(forcePlaylistLoad ? 0L : 86400000L);
      } else {
        // Lists that need no expansion are built here in one step from the file, title,
        // description and type arrays, so the adapter can show them before any service connects.
        Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(this);
        // Asset urls in this list are resolved under this folder when the track info dialog opens
        // a local file, and setTrackAs passes it to SetRingtoneService.
        expansion.folder = "Audio509743/playlist_1";
        Playlist.PlaylistExpander tracks = expansion
          .withTracks(this, R.array.Audio509743_track_files,
            R.array.Audio509743_track_titles,
            R.array.Audio509743_track_descriptions,
            R.array.Audio509743_track_types);
        tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Modes come from preferences first, so the saved choices carry over to a rebuilt list.
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistAdapter();
      }
    } else {
      // A fresh start has no saved flags, so they are recomputed; a restored start keeps the flags
      // read from the bundle.
      if (bundle == null) {
        playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio509743_track_types, R.array.Audio509743_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio509743_PlaylistManager.isExpanding(this)) {
        // If the menu is not built yet, showRefreshing only records the request and
        // onCreateOptionsMenu starts the refresh indicator later.
        showRefreshing();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
    WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = w.getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to read the text colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Tints the play, pause, previous and next buttons and the title and time texts with the normal
   * colour, and the shuffle and repeat indicators with a dimmed colour derived from it. An
   * argument of -1 means "read from the theme", and since -1 is also the int of opaque white
   * 0xFFFFFFFF, passing white is taken as that request. If the theme attribute resolves to 0, the
   * previous normal colour stays, which on first use is 0xDfffffff.
   */
  private void applyToolbarColors(int toolbarNormal) {
    if (toolbarNormal == -1) {
      int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, attr);
        toolbarNormalColor = ThemeUtils.getTextColor(themedContext);
      }
    } else {
      toolbarNormalColor = toolbarNormal;
    }
    // The dimmed colour falls back to the normal colour when the theme attribute does not resolve.
    toolbarDimmedColor = toolbarNormalColor;
    {
      // The dimmed colour is derived from the normal colour just chosen, so this block must come
      // after the normal colour is settled.
      int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, attr);
        toolbarDimmedColor = ThemeUtils.getDimmedColor(themedContext, toolbarNormalColor);
      }
    }
    {
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
        imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
        imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(toolbarNormalColor);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(toolbarNormalColor);
      }
    }
    {
      ImageView imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
        imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
        imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      // The shuffle and repeat indicators use the dimmed colour, and every other control uses the
      // normal colour.
      ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
        imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
        imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
        textView.setTextColor(toolbarNormalColor);
      }
    }
  }

  /**
   * Called with the toolbar palette. A background of -1 leaves the current background untouched,
   * while the text colour is always passed on, where -1 again means the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int bkg, int textColor) {
    if (bkg != -1) {
      toolbarColor = bkg;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * Builds "audio_event" by lower-casing the type name and adding a suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // Constant flags; callers only invoke them and ignore the result.
  private static boolean shouldRefreshServiceUi() {
    return true;
  }

  private static boolean isSeekBarTraceEnabled() {
    return false;
  }

  private static boolean shouldShowNowPlayingText() {
    return true;
  }

  private static boolean isCacheSyncEnabled() {
    return false;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheSyncEnabled();
    }
  }

  /**
   * Handles the playback service's local broadcasts for state, position, now-playing text, track
   * change and errors. Every action is ignored unless the service holds this screen's playlist, so
   * a service busy with another list never drives these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServiceOnThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev794332.app950418.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.STATE");
        intent.getIntExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no PlaybackState constant, so the
        // sender must use one of the enum names.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A new track is starting: the pause button shows, the time blinks, and the seek bar and
          // current time reset to zero until positions arrive.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startStatusBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
          }
          break;
          case Playing: {
            // updateServiceUi sets the seek bar range, times and title, and schedules
            // progressUpdater while playing.
            shouldRefreshServiceUi();
            updateServiceUi();
            updatePlayPauseButtons(true);
            startStatusBlink();
            break;
          }
          case Paused: {
            // The blink stops here while the track is paused.
            updatePlayPauseButtons(false);
            if (statusBlinker != null) {
              statusBlinker.stop();
            }
            break;
          }
          case Stopped: {
            {
              // The seek bar can be null after onStop cleared it, so it is looked up again before
              // the reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startStatusBlink();
            // A track title is blanked, but the no-track text is kept so it stays visible after a
            // stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
        }
        // Rows are redrawn after every state change so per-track state markers follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev794332.app950418.broadcast.POSITION_CHANGED".equals(action)) {
        // The position uses the same unit as getDuration, which set the seek bar's maximum, so it
        // maps straight onto the bar; with no seek bar the broadcast is dropped.
        if (seekBar != null) {
          int currentPosition = intent.getIntExtra("com.mivorio.dev794332.app950418.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormat.format(currentPosition));
        } else {
          isSeekBarTraceEnabled();
        }
      } else if ("com.mivorio.dev794332.app950418.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        shouldShowNowPlayingText();
        String title = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.NOW_PLAYING_TEXT");
        // Example: a title "Song" normally becomes the status line, but if the service is stopped
        // and the line shows something other than the no-track text, the line is blanked instead.
        // A null or empty title gives the no-track text.
        String statusTextToSet;
        if (title != null && title.length() != 0) {
          statusTextToSet = title;
          if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            statusTextToSet = "";
          }
        } else {
          statusTextToSet = getString(R.string.no_track);
        }
        setTrackTitle(statusTextToSet);
      } else if ("com.mivorio.dev794332.app950418.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev794332.app950418.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the title; a null one changes nothing.
        String message = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }
  /**
   * Registered in onStart and nulled in onStop; null means not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Preference file for the repeat and shuffle modes, separate from the activity-private
   * preferences that getPreferences returns for the list position and player state.
   */
  private static final String PREFS_NAME = "com.mivorio.dev794332.app950418.AudioActivity";

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then stores it under
   * REPEAT_MODE with a synchronous commit, so getRepeatMode reads the new value at once. A null or
   * empty message skips the toast, which is what the options menu path passes.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    {
      if (audioService != null) {
        audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
        playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
    }
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the local list and shuffles it when turning shuffle on, then does the same
   * for the service's list. The service list is reshuffled only when there is no local list or
   * when its order differs from the local one. The mode is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    {
      if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
          playlist.shuffle();
        }
      }
      Playlist serviceList = null;
      if (audioService != null) {
        serviceList = audioService.getPlaylist();
      }
      if (serviceList != null) {
        serviceList.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
          if (playlist == null){
            serviceList.shuffle();
          } else if (!serviceList.hasSameOrder(playlist)) {
            serviceList.shuffle();
          }
        }
      }
      updateShuffleIndicator(mode);
    }
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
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
   * The stored preference wins. loadRepeatMode returns null only if the preference file is
   * unavailable, and only then do the local playlist, the service and finally OFF act as
   * fallbacks.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      {
        if (playlist != null) {
          repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same order for shuffle: stored value, then local playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      {
        if (playlist != null) {
          shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      // With nothing stored, the default name parses to OFF; valueOf throws for a stored name that
      // is not a RepeatMode constant.
      String stringValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(stringValue);
    }
    return null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      // Shuffle is stored as its constant name; a missing entry reads as SEQUENTIAL, and an
      // unknown name makes valueOf throw.
      String stringValue = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(stringValue);
    }
    return null;
  }

  /**
   * Display rotation read in onCreate; -1 if no display was available.
   */
  private int screenRotation = -1;

  private int autoPlayTrackIndex = -1;
  /**
   * Request to start track 0 once the list and service are ready; onCreate clears it and both
   * consumers reset it after use.
   */
  private boolean autoPlayPending;

  /**
   * Scrolls to the first fully visible row saved by savePlaybackState; with nothing saved it
   * scrolls to row 0.
   */
  private void restoreListScroll() {
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listViewIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listViewIndex);
      }
    }
  }

  /**
   * Runs on pause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1 when no
   * row is fully visible, for example with an empty list, and that is stored as 0. Player state
   * and current index are written only when a playlist exists, and nothing is written before the
   * layout manager is set.
   */
  private void savePlaybackState() {
    {
      if (layoutManager != null) {
        int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listViewIndex == -1) listViewIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
            editor.putInt("listIndex", listViewIndex);
            if (playlist != null) {
              editor.putString("playerState", playlist.playerState.name());
              editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
          }
        }
      }
    }
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Mirror of the title text; several checks compare it with the no-track string to decide whether
   * to replace or blank the title.
   */
  private String statusText;
  private SeekBar seekBar;
  /**
   * Views filled lazily by the setters below; onStop and playTrack null some of them so the next
   * call looks them up again.
   */
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private void setTotalTimeText(String totaltime) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(totaltime);
    }
  }

  private void setCurrentTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Records the text even when the view cannot be found, so a later save or comparison still sees
   * it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * True when the track types need the playlist manager to build the list; saved across
   * recreation.
   */
  private boolean playlistExpandable;

  /**
   * Refresh menu item, null before the menu exists or when the refresh action is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshing runs before the menu exists; onCreateOptionsMenu then starts the
   * indicator, which clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the menu; it is set true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * The share item is pinned to the action bar with its icon when enabled, otherwise removed. The
   * refresh item is kept only when needRefreshAction is set, and a refresh requested before the
   * menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entry matching the current mode each time the menu opens. Any shuffle mode
   * other than SEQUENTIAL checks the "on" entry, and repeat modes other than ONE_TRACK and
   * ALL_TRACKS check "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Status url whose lookup is marked as failed; isNewStatusUrl skips a new lookup for it.
   * volatile makes a write on any thread visible to later reads on others.
   */
  volatile String lastBadStatusUrl;

  /**
   * The cache service is bound on every start and unbound in onStop. The audio service is bound
   * only when it is neither bound nor pending, so repeated starts do not stack binds. Each
   * receiver is registered only when its field is null, and onStop unregisters and nulls it, so
   * each start registers one instance; updateServiceUi at the end shows the idle state until the
   * connection reports back.
   */
  @Override
  public void onStart() {
    super.onStart();
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    playbackType = PodcastPreferences.getPlaybackType(this);
    if (!audioServiceBound && !audioServiceBindPending) {
      audioServiceBindPending = true;
      Intent serviceBindIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.START", null, this,
        AudioService.class);
      // Player type 0 is also what the play button and the download-then-play intent send.
      serviceBindIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
      bindService(serviceBindIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateServiceUi();
  }

  /**
   * Only expandable lists are refreshed on return to this screen. The manager's stored status
   * picks the step: EXPANDED builds the list again, SAVED reloads the saved file with a one-day
   * max age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus playlistStatus = Audio509743_PlaylistManager.readStatusPreference(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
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

  /**
   * Stores the scroll position and player state for restoreListScroll, and clears retainingConfig
   * set by onRetainCustomNonConfigurationInstance.
   */
  @Override
  public void onPause() {
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  private Playlist playlist;

  /**
   * True only with a bound cache service, a non-empty file name and a file on disk at the path the
   * service builds for that name.
   */
  private static boolean cacheFileExists(Audio509743 activity, String fileName) {
    return activity.audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(activity.audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Background pass that brings each playlist item's cache record in line with the files on disk
   * and with the service's playback. The field activity must be set before execute, since
   * doInBackground reads it without a check. The result is a Boolean telling onPostExecute whether
   * any record changed.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio509743 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean modified = false;
        if (playlist != null && activity.audioCacheService != null) {
          // Both flags are read once per run, so a connectivity change during the run is not seen
          // until the next run.
          boolean cachingAllowed = ConnectivityUtil.isCacheUsable();
          boolean downloadingAllowed = ConnectivityUtil.isDownloadAllowed();
          // isCancelled() is checked on every item so the task can stop early.
            if (activity.audioService != null) {
              // Play states are applied to items only when this list is the one the service holds.
              boolean matchesServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
              AudioItem currentItem = null;
              if (matchesServicePlaylist) {
                currentItem = activity.audioService.getCurrentItem();
              } else {
                // With a different service list a placeholder stands in for the current item, and
                // the play-state block below also requires matchesServicePlaylist.
                currentItem = AudioItem.empty();
              }
              int size = activity.playlist.size();
              for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                  String url = item.uri;
                  boolean isCurrentItem = item.isSameTrack(currentItem);
                  if (activity.audioCacheService.hasItem(url)) {
                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                    // A record flagged as downloaded whose file is gone, or whose cache is not
                    // usable, loses the flag. A record in DOWNLOADED state without the flag gets
                    // it if the file exists and is reset to NONE otherwise; that branch always
                    // counts as a change.
                    if (cacheItem.downloaded) {
                      boolean cacheExists =
                        cachingAllowed && cacheFileExists(activity, cacheItem.fileName);
                      if (!cacheExists) {
                        activity.audioCacheService.setItemFlag(url, false);
                        modified = true;
                      }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                      boolean cacheExists =
                        cachingAllowed && cacheFileExists(activity, cacheItem.fileName);
                      if (cacheExists) {
                        activity.audioCacheService.setItemFlag(url, true);
                      } else {
                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                      }
                      modified = true;
                    }
                    CacheItem.Status state = cacheItem.status;
                    // A queued item is handed to the downloader again when downloading is allowed,
                    // unless it cannot be cached or is a live stream.
                    if (downloadingAllowed && state == CacheItem.Status.QUEUED) {
                      if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                        activity.audioCacheService.enqueueDownload(item.uri);
                      }
                    } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                      if (!matchesServicePlaylist || !isCurrentItem) {
                        activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                        modified = true;
                      }
                    }
                  }
                  // The current item takes its state from the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused; a stopped service leaves the record as it is.
                  if (matchesServicePlaylist && isCurrentItem) {
                    if (activity.audioService.isPlaying()) {
                      if (activity.audioService.isStreaming()) {
                        activity.audioCacheService.setItemState(url, CacheItem.Status.STREAMING);
                      } else {
                        activity.audioCacheService.setItemState(url, CacheItem.Status.PLAYING);
                      }
                      modified = true;
                    } else if (activity.audioService.isPaused()) {
                      activity.audioCacheService.setItemState(url, CacheItem.Status.PAUSED);
                      modified = true;
                    }
                  }
                }
              }
            } else {
              int size = activity.playlist.size();
              for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                  String url = item.uri;
                  if (activity.audioCacheService.hasItem(url)) {
                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                    if (cacheItem.downloaded) {
                      boolean cacheExists =
                        cachingAllowed && cacheFileExists(activity, cacheItem.fileName);
                      if (!cacheExists) {
                        activity.audioCacheService.setItemFlag(url, false);
                        modified = true;
                      }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                      boolean cacheExists =
                        cachingAllowed && cacheFileExists(activity, cacheItem.fileName);
                      if (cacheExists) {
                        activity.audioCacheService.setItemFlag(url, true);
                      } else {
                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                      }
                      modified = true;
                    }
                  }
                }
              }
            }
        } else if (activity.playlist != null) {
          AudioCacheService audioCacheService = activity.audioCacheService;
        }
      return modified;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The change flag counts only when the task was not cancelled; a change redraws every row.
      boolean modified = (Boolean)result;
      if (!isCancelled()) {
        if (modified) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
  private CacheSyncTask cacheSyncTask;
  /**
   * Follows the cache connection callbacks; true between connect and disconnect.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheServiceApi cacheRequest;

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio509743_cache.dat");
      isCacheSyncEnabled();
    }

    // Only the flags are cleared here; audioCacheService keeps its last reference.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheRequest = null;
      isCacheSyncEnabled();
    }
  };

  /**
   * Hands newPlaylist to the service, carrying over the service's current track and player state;
   * nothing happens without a service or a new list. If the service holds a list that is neither
   * the local instance nor the same playlist as newPlaylist, the method returns and the service
   * keeps its list. A service with no list simply receives newPlaylist.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validateState();
        if (!servicePlaylist.sameInstance(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept only if it points at the item the service is playing;
          // otherwise the item is looked up in the new list by track and then by uri. Example:
          // index 3 while playing a track that sits at 5 in the new list gives 5. A track found
          // nowhere gives -1, which isValidIndex rejects, so the new list keeps its own index.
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
        // The player state is copied whenever the service has a list, including the case where it
        // is the local instance.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
   * playlist as the new local list, reapply the stored modes, sync it into the service and refresh
   * the list and indicators. LOADED also saves it and refreshes the player controls, and EXPANDED
   * also ends the refresh indicator. NOT_LOADED falls back to expanding the list from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean forwardNewPlaylist = false;
        {
          // Decided before the local list is replaced, so it compares the service with the old
          // list: true when the service has no list or holds the list this screen showed. It can
          // be true only with a bound service, which the forwarding step below relies on.
          if (audioService != null) {
            forwardNewPlaylist = audioService.getPlaylist() == null
              || audioService.getPlaylist().isSamePlaylist(playlist);
          }
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          // The manager returns the list through this static slot; a null slot leaves the screen
          // unchanged.
          Playlist lastPlaylist = Audio509743_PlaylistManager.getCurrentPlaylist();
          if (lastPlaylist != null) {
            playlist = lastPlaylist;
            {
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncPlaylist(playlist);
            }
            refreshPlaylistAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Writes the loaded list back through the manager; savePlaylist also places it in the
            // static slot first.
            savePlaylist();
            if (forwardNewPlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            shouldRefreshServiceUi();
            updateServiceUi();
            isSeekBarTraceEnabled();
            if (audioService != null) {
              if (isServiceOnThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                  if (statusBlinker != null) {
                    statusBlinker.stop();
                  }
                }
              }
            }
            isCacheSyncEnabled();
          }
          return;
        }
      } else if ("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // A list the manager could not load is rebuilt by expansion from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        boolean forwardNewPlaylist = false;
        {
          if (audioService != null) {
            forwardNewPlaylist = audioService.getPlaylist() == null
              || audioService.getPlaylist().isSamePlaylist(playlist);
          }
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist lastPlaylist = Audio509743_PlaylistManager.getCurrentPlaylist();
          if (lastPlaylist != null) {
            playlist = lastPlaylist;
            {
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncPlaylist(playlist);
            }
            refreshPlaylistAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // No save here: expandPlaylist already asked the manager to save after expanding.
            if (forwardNewPlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            isCacheSyncEnabled();
          }
        }
        // The indicator ends on EXPANDED whether or not a list came back.
        hideRefreshing();
      } else if ("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
      } else if ("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistManagerStatus =
          intent.getStringExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.STATUS");
        if (playlistManagerStatus != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Only an
          // expansion error ends the refresh indicator; load and save errors change nothing here.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshing();
              break;
            }
          }
        }
      }
    }
  }
  /**
   * Registered in onStart and nulled in onStop; null means not registered.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev794332.app950418.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Same lifecycle as the other receivers: registered in onStart, unregistered and nulled in
   * onStop.
   */
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Builds a base playlist without track arrays, holding the page folder, the stored modes and
   * this class name as id, places it in the manager's static slot, and asks the manager to expand
   * it from the four resource arrays and save the result to the JSON file. The refresh indicator
   * shows until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio509743_PlaylistManager.class);
    Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(Audio509743.this);
    expansion.folder = "Audio509743/playlist_1";
    expansion.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expansion.shuffleMode = getShuffleMode();
    expansion.repeatMode = getRepeatMode();
    expansion.id = getClass().getName();
    Playlist basePlaylist = expansion.build();
    Audio509743_PlaylistManager.setCurrentPlaylist(basePlaylist);
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio509743_track_files);
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio509743_track_titles);
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio509743_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio509743_track_types);
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME",
      "Audio509743_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    showRefreshing();
  }

  /**
   * Creates the adapter on the first call and swaps the playlist into it on later calls, then
   * restores the saved scroll position. A null playlist is passed to the adapter as well.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509743);
      recyclerView.setAdapter(playlistAdapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    // Start a pending auto play once the playlist and the service are available.
    if (playlist != null && audioService != null) {
      boolean autoPlay = false;
      boolean sameServicePlaylist = false;
      // An explicit track index wins over a pending start of track 0, and both requests are
      // cleared whether or not playback starts. Example: with the service paused on this same
      // list, autoPlay is false, so index 4 from the intent is dropped without playing.
      if (autoPlayTrackIndex >= 0) {
        sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||. Auto play runs when the service is stopped, or when it is
        // paused on a different playlist.
        autoPlay = audioService.isStopped()
          || audioService.isPaused() && !sameServicePlaylist;
        if (autoPlay) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        autoPlay = audioService.isStopped()
          || audioService.isPaused() && !sameServicePlaylist;
        if (autoPlay) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Set when the activity is kept across a configuration change and cleared in onPause.
   */
  private boolean retainingConfig;

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String toast) {
    if (toast != null && toast.length() > 0) {
      if (lastToast == null) {
        lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (lastToast != null) {
        lastToast.setText(toast);
        lastToast.show();
      }
    }
  }

  /**
   * Negative positions, such as a row with no adapter position, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) return;
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the local cursor first, so even without a service or item the list shows the chosen
   * track as current. Playback needs both the item from the adapter and a service: the service
   * gets this list, a start from 0 and no resume, then a play intent with the index. If the bind
   * is gone the same intent binds again; otherwise the controls are refreshed at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = (AudioItem) adapter.getItem(index);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeFromLastPosition(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", index);
      startService(startIntent);
      // Forces setTrackTitle to look the view up again.
      trackTitleView = null;
      if (!audioServiceBound) {
        audioServiceBindPending = true;
        bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateServiceUi();
      }
    }
  }

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Play hands the local list to the service and sends the current index, or 0 without a playlist.
   * Pause and stop send their actions only with a bound service. Previous and next go through the
   * service when it holds this list, and otherwise move the local cursor and redraw the rows. The
   * shuffle indicator toggles SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF,
   * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
          startIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
          startService(startIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        {
          Intent startIntent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
          startService(startIntent);
        }
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        {
          Intent startIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(startIntent);
        }
      }
    } else if (id == R.id.prev) {
      boolean serviceHasPlaylist = isServiceOnThisPlaylist();
      if (serviceHasPlaylist) {
        {
          Intent startIntent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
          startService(startIntent);
        }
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
      boolean serviceHasPlaylist = isServiceOnThisPlaylist();
      if (serviceHasPlaylist) {
        {
          Intent startIntent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
          startService(startIntent);
        }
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
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * Set just before each bindService and cleared only in onStop; together with audioServiceBound
   * it keeps onStart from binding twice and lets onStop unbind a bind that has not connected yet.
   */
  private boolean audioServiceBindPending;
  /**
   * Set in onServiceConnected and cleared on disconnect or in onStop.
   */
  private boolean audioServiceBound;

  /**
   * Each tick flips the current time between visible and invisible; a tick before the time view is
   * looked up does nothing.
   */
  private BlinkTimer statusBlinker =
    new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (timeCurrentView != null) {
          if (blinkVisible) {
            timeCurrentView.setVisibility(View.VISIBLE);
          } else {
            timeCurrentView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });
  private boolean blinkVisible = false;

  /**
   * Starts only once the time view is known, and makes the time visible as the blinking starts.
   */
  private void startStatusBlink() {
    if (statusBlinker != null) {
      if (timeCurrentView != null) {
        statusBlinker.start();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * SHUFFLE changes only the tint and keeps the current icon; SEQUENTIAL and any other mode reset
   * the icon and use the dimmed tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
        case SEQUENTIAL: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
          imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
          break;
        default: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF and the default case use the dimmed colour. ONE_TRACK and ALL_TRACKS use the normal
    // colour.
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case OFF: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(toolbarNormalColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(icon);
          imageView.setColorFilter(toolbarDimmedColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The pause button shows only when the caller reports playing and the service holds this list;
   * exactly one of the two buttons is visible after each call.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    boolean serviceHasPlaylist = isServiceOnThisPlaylist();
    boolean showPause = isPlaying && serviceHasPlaylist;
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
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * This is true whenever the service holds a playlist that matches ours, whatever the player
   * state. A paused or stopped service also counts.
   */
  private boolean isServiceOnThisPlaylist() {
    boolean serviceHasPlaylist = false;
    if (audioService != null && playlist != null) {
      serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return serviceHasPlaylist;
  }

  /**
   * Takes the service from the binder and refreshes the controls. An empty service gets this list,
   * while a service holding the same playlist has its list adopted, so activity, adapter and
   * service share one instance; a service busy with a different non-empty list is left alone. A
   * pending auto-play then starts without checking the service state, unlike
   * refreshPlaylistAdapter, which requires a stopped or paused service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // audioServiceBindPending is not cleared here; it stays set until onStop.
      audioServiceBound = true;
      updateServiceUi();
      isSeekBarTraceEnabled();
      if (audioService != null && isServiceOnThisPlaylist()
        && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
        if (statusBlinker != null) {
          statusBlinker.stop();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // Resume is turned off here, since the flag passed is the constant false.
          audioService.setResumeFromLastPosition(isCacheSyncEnabled());
        } else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setResumeFromLastPosition(isCacheSyncEnabled());
          isCacheSyncEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        isCacheSyncEnabled();
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }
  };

  /**
   * Looks the seek bar up on every call. When the service holds this list it enables the bar, sets
   * the range from the duration and the times from the position, and wires touch seeking.
   * Otherwise it disables the bar and shows the idle state with the no-track title and zero times.
   */
  private void updateServiceUi() {
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      if (audioService != null && isServiceOnThisPlaylist()) {
        {
          seekBar.setEnabled(true);
          if (audioService.hasCurrentTrack()) {
            seekBar.setMax(audioService.getDuration());
            {
              // A title is taken from the service only when none is known or the view has not been
              // cached yet, so a title set by a broadcast is not overwritten.
              if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              int position = audioService.getCurrentPosition();
              // -1 from getCurrentPosition or getDuration means unknown and shows as 0:00.
              if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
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
                // While playing, progressUpdater takes over and reposts itself every second.
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
          } else {
            seekBar.setProgress(0);
          }
          // A new listener replaces the old one on each call. Only user drags seek, and only while
          // the service holds this list; the time text follows the drag either way.
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
              if (fromTouch && audioService != null) {
                if (isServiceOnThisPlaylist()) {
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
          updatePlayPauseButtons(audioService.isPlaying());
        }
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startStatusBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Copies the service position to the seek bar and time text and runs again after 1000 ms while
   * the service plays, so the chain ends by itself once playback stops. A position of -1 is passed
   * to the seek bar, which ProgressBar clamps to its minimum, and the time shows 0:00. Without a
   * seek bar or a service, the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormat.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
            return;
          }
          isSeekBarTraceEnabled();
      }
    }
  };

  /**
   * Undoes onStart: unbinds the cache service, cancels a running cache sync, unbinds the audio
   * service, and unregisters all three receivers, nulling each so the next onStart registers fresh
   * ones. An expandable list is saved unless the manager is still saving or expanding.
   */
  @Override
  public void onStop() {
    super.onStop();
    unbindService(cacheServiceConnection);
    if (playlistExpandable && !Audio509743_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
      }
      // A bind still pending, or one whose service disconnected, is undone as well.
      if (audioServiceBound || audioServiceBindPending) {
        unbindService(audioServiceConnection);
        audioServiceBound = false;
        audioServiceBindPending = false;
      }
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
    // Dropped so the next updateServiceUi or setTrackTitle looks them up again.
    seekBar = null;
    trackTitleView = null;
    hideRefreshing();
  }

  /**
   * Cancels a running track info lookup, forgets its item, stops the blinker and drops the service
   * reference; the bind itself was undone in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    statusBlinker.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * With a menu item the action view expands now; without one the request is remembered for
   * onCreateOptionsMenu.
   */
  private void showRefreshing() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshing() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Asks the manager to load the JSON list; olderThan is the max age in milliseconds, 0 or
   * 86400000 (one day) at the call sites.
   */
  private void loadPlaylist(long olderThan) {
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.action.LOAD",
      null, Audio509743.this, Audio509743_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME",
      "Audio509743_playlist.json");
    loadPlaylistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThan);
    startService(loadPlaylistIntent);
  }

  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent("com.mivorio.dev794332.app950418.Audio509743.PlaylistManager.action.SAVE",
      null, Audio509743.this, Audio509743_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.mivorio.dev794332.app950418.PlaylistManager.extra.FILENAME",
      "Audio509743_playlist.json");
    // The list to save goes through setCurrentPlaylist. The intent carries only the file name.
    Audio509743_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Repeat items count as handled only with a playlist and otherwise fall through to the base
   * class. Shuffle items apply the mode but leave handled false, so the base class also receives
   * them. Refresh, stop and go-to-current are handled, and share returns true directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        handled = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        handled = true;
      }
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.refresh) {
      // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter can
      // restore it afterwards.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        {
          Intent startIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(startIntent);
        }
      }
      handled = true;
    } else if (id == R.id.share) {
      String shareText = "";
      // Example: the service playing "Song" with a shareable uri gives the listening-to text for
      // "Song", a space and the uri; the no-track title is never shared. Without a service track,
      // the local current item goes through buildShareText, and if the text is still empty the app
      // label fills the listening-to text.
      if (audioService != null && audioService.hasCurrentTrack()) {
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        shareText = buildShareText(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      return true;
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    if (handled) return true;
    return super.onOptionsItemSelected(item);
  }

  /**
   * Writes every field that onCreate reads back, under the same keys. The dialog scroll position
   * is read from the live view only while the info dialog shows; otherwise the stored value stays
   * unsaved. The pending item is written only when present, and onCreate then reads null for it.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadStatusUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", plus the url when
   * hasShareableUri(). Without a title the url alone is used. The result always goes through
   * R.string.listening_to, even when the text is empty.
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        {
          String artist = item.artist;
          String album = item.album;
          String year = item.year;
          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasYear = year != null && year.length() > 0;
          if (hasArtist || hasAlbum || hasYear) {
            title += " (";
            if (hasArtist) {
              title += artist;
              if (hasAlbum) {
                title += ", " + album;
              }
              if (hasYear) {
                title += ", " + year;
              }
            } else if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else if (hasYear) {
              title += year;
            }
            title += ")";
          }
        }
        shareText = title;
        if (item.hasShareableUri()) {
          if (shareText.length() > 0) shareText += " ";
          shareText += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          shareText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Flags that gate the context menu entries and their handlers.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * True when no TelephonyManager is available or the device reports a phone type; only
   * PHONE_TYPE_NONE counts as not capable.
   */
  private boolean isPhoneCapable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share)
   * and the item id carries the track index, which onContextItemSelected decodes. Invalid indexes
   * get no entries, and a null item gets the generic header and no info entry. The ringtone entry
   * also needs a phone-capable device.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The group id selects the action, the item id holds the track index.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      Intent intent = null;
      switch (item.getGroupId()) {
        // Setting a sound needs two grants in turn: the system write-settings access, handled by
        // requestWriteSettings and onActivityResult, and then external storage, handled by
        // checkPermissionThen.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkPermissionThen(1, trackIndex);
            } else {
              requestWriteSettings(1, trackIndex);
            }
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              checkPermissionThen(2, trackIndex);
            } else {
              requestWriteSettings(2, trackIndex);
            }
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              checkPermissionThen(3, trackIndex);
            } else {
              requestWriteSettings(3, trackIndex);
            }
          }
          break;
        case 4:
          // Builds a plain-text send intent for the track; a missing item or playlist shows an
          // error toast instead.
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(trackIndex);
              if (trackItem != null) {
                String shareText = buildShareText(trackItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        // Stores the item and opens the progress dialog; preparing dialog 3 starts the lookup.
        case 6:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              pendingTrackItem = trackItem;
              showDialog(3);
            }
          }
          break;
        // Download then play: builds a play intent for the service with the track index, playlist
        // id, manager prefix and title, plus a nested PendingIntent that reloads the saved list,
        // and wraps it in a PendingIntent handed to the cache service. Fresh request codes from
        // IdGenerator keep each PendingIntent distinct, since ones with equal request codes and
        // matching intents would be shared. Non-cacheable items and live streams are ignored.
        case 11: {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioItem.isCacheable()) {
              if (!audioItem.sourceType.isLiveStream()) {
                int playRequestCode = IdGenerator.nextId();
                Playlist theList = playlist;
                String title = audioItem.title;
                Intent playItemIntent = new Intent("com.mivorio.dev794332.app950418.audio.action.PLAY", null,
                  this, AudioService.class);
                playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.TRACK_INDEX", trackIndex);
                playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYER_TYPE", 0);
                if (theList != null) {
                  playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_ID", theList.id);
                }
                playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio509743_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.TITLE", title);
                }
                Intent playlistLoadIntent = Audio509743_PlaylistManager.createLoadIntent(
                  this, "Audio509743_playlist.json");
                PendingIntent playlistLoadResponse =
                  PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                playItemIntent.putExtra("com.mivorio.dev794332.app950418.extra.PLAYLIST_LOAD_INTENT",
                  playlistLoadResponse);
                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playItemIntent, 0);
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(Audio509743.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                    .show();
                }
              }
            }
          }
        }
        break;
        case 12: {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioItem.isCacheable()) {
              if (!audioItem.sourceType.isLiveStream()) {
                // A bound cache service queues the download directly; otherwise an explicit
                // DOWNLOAD intent with autoplay false starts the service.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(audioItem.uri);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
        }
        break;
        case 13: {
          if (playlist == null) break;
          // Cancelling needs a bound cache service; without one the selection does nothing.
          if (audioCacheService == null) break;
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
        case 14: {
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
        case 15: {
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
        // Pause applies only when the service holds this list and the chosen row is its current
        // track; stop below follows the same rule.
        case 16: {
          boolean serviceHasPlaylist = false;
          if (audioService != null && playlist != null) {
            serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(trackIndex);
            if (serviceHasPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeFromLastPosition(false);
              Intent startIntent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
              startService(startIntent);
            }
          }
        }
        break;
        case 17: {
          boolean serviceHasPlaylist = false;
          if (audioService != null && playlist != null) {
            serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(trackIndex);
            if (serviceHasPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeFromLastPosition(false);
              Intent startIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
              startService(startIntent);
            }
          }
        }
        break;
        // Restart: on the service's current track it seeks to 0 and zeroes the stored progress;
        // for any other track only the stored progress is zeroed, which needs a bound cache
        // service. Rows are redrawn only when something changed.
        case 18: {
          boolean serviceHasPlaylist = false;
          boolean needInvalidate = false;
          if (audioService != null && playlist != null) {
            serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(trackIndex);
            if (serviceHasPlaylist) {
              audioService.startPosition = 0;
              audioService.setResumeFromLastPosition(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              }
              needInvalidate = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              needInvalidate = true;
            }
            if (needInvalidate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
        // Deletes the cached file through the bound service, or through a DELETE intent when
        // unbound.
        case 19: {
          if (playlist == null) break;
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(trackItem.uri);
            } else {
              Intent deleteCacheIntent = new Intent("com.mivorio.dev794332.app950418.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              deleteCacheIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", trackItem.uri);
              startService(deleteCacheIntent);
            }
          }
        }
        break;
        // Unknown groups go to the base class; an item id of -1 does too.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The type doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2
   * and 3 back to ringtone, notification and alarm. With storage permission already granted the
   * track is set at once and the pending fields cleared. Otherwise a rationale dialog or a direct
   * request follows and the answer arrives in onRequestPermissionsResult.
   */
  private void checkPermissionThen(final int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(Audio509743.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // The request code comes from pendingPermissionType, which still holds the type
                  // while the dialog is open.
                  ActivityCompat.requestPermissions(Audio509743.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(Audio509743.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      switch (type) {
        case 1:
          setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by which; dismissing the dialog
   * goes to the cancel listener.
   */
  private void showPermissionRationale(String text,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(text)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The grant array is empty when the request was interrupted, and that counts as a refusal. The
   * pending fields are cleared after any result, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         final String permissions[],
                                         final int[] grantResults) {
    if (requestCode == 1) {
      if (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
    } else if (requestCode == 2) {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
    } else if (requestCode == 3) {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Request code for the system write-settings screen, kept apart from the permission codes 1 to
   * 3.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Remembers the request and explains it. OK opens the system write-settings screen for this
   * package, and onActivityResult continues from the stored fields; cancel or dismiss clears them.
   */
  private void requestWriteSettings(final int trackType, int trackIndex) {
    pendingPermissionType = trackType;
    pendingPermissionTrack = trackIndex;
    showPermissionRationale(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev794332.app950418"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      });
  }

  /**
   * Before API 23 write-settings access has no runtime grant, so it counts as given.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * True while the info dialog is open; saved across recreation with the dialog texts.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info lookup is running or about to run; dialog 3 reads it when prepared.
   */
  AudioItem pendingTrackItem;

  /**
   * Running lookup task; cancelled from the progress dialog or in onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * Texts shown in the info dialog, filled by showTrackInfo and the lookup helpers and saved
   * across recreation; an empty or null text hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the info dialog, restored after the text is set in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * Bound to the looper of the thread creating the activity, the main thread, so runnables posted
   * from lookup threads touch views there.
   */
  private final Handler mainHandler = new Handler();

  /**
   * May be called off the main thread: the task and pending fields clear at once and the dialog
   * work is posted. For a non-empty result the title gets the song title after a blank line, and
   * the status block lists online state, listeners, peak, maximum and bitrate on five lines; an
   * empty or null result keeps only the item title. Artist, album and year are blanked, which
   * hides their sections.
   */
  void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // TrackInfo.empty() is compared by reference, so only that instance counts as empty.
          if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String description = trackInfo.getSongTitle();
            if (description.length() > 0) {
              trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + description;
            } else {
              trackInfoTitle = trackItem.title;
            }
            // A serverStatus of 0 shows offline; any other value shows online.
            String onlineStatus = getString(trackInfo.serverStatus != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStatus + lineSeparator +
              getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatusUrl(trackItem.uri);
        }
      });
    }
  }

  /** Clears the running lookup task (the helpers call it before filling the fields). */
  void clearTrackInfoTask() {
    trackInfoTask = null;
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
   * This is false for a null url or one equal to lastBadStatusUrl.
   */
  private boolean isNewStatusUrl(String url) {
    return url != null && !url.equals(lastBadStatusUrl);
  }

  /**
   * Inflated when dialog 2 is created; null before that.
   */
  private View trackInfoView;

  /**
   * Dialog 3 is the indeterminate progress shown during a lookup; cancelling it stops a running
   * task and removes the dialog, so the next showDialog(3) creates and prepares it again. Dialog 2
   * holds the info view, kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK
   * or cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 3: {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog){
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = pDialog;
        break;
      }
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs before each show of a managed dialog. For dialog 2 each section's heading, rule and text
   * show only when its text is non-empty, and an empty title shows the no-title text instead.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View hrule = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (hrule != null) hrule.setVisibility(View.VISIBLE);
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoArtist);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (hrule != null) hrule.setVisibility(View.GONE);
            if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          hrule = trackInfoView.findViewById(R.id.album_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (hrule != null) hrule.setVisibility(View.VISIBLE);
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoAlbum);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (hrule != null) hrule.setVisibility(View.GONE);
            if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          hrule = trackInfoView.findViewById(R.id.year_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (hrule != null) hrule.setVisibility(View.VISIBLE);
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoYear);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (hrule != null) hrule.setVisibility(View.GONE);
            if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          hrule = trackInfoView.findViewById(R.id.shoutcast_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (hrule != null) hrule.setVisibility(View.VISIBLE);
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoShoutcast);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (hrule != null) hrule.setVisibility(View.GONE);
            if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          hrule = trackInfoView.findViewById(R.id.description_line);
          trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (hrule != null) hrule.setVisibility(View.VISIBLE);
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoDescription);
              trackInfoTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the view has processed the new text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (hrule != null) hrule.setVisibility(View.GONE);
            if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
          }
        }
        break;
      }
      // Preparing dialog 3 starts the fetch for pendingTrackItem. Without an item the dialog is
      // removed with a toast.
      case 3: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // A live stream gets a status query unless its url is the one stored as failed, in which
          // case the empty info is shown at once.
          if (item.sourceType.isLiveStream()) {
            if (isNewStatusUrl(item.uri)) {
              pendingTrackItem = item;
              ShoutcastStatusTask statusTask = new ShoutcastStatusTask(new Audio509743_StatusListener(this, item));
              trackInfoTask = statusTask;
              statusTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackInfo.empty());
            }
          } else {
            pendingTrackItem = item;
            // Other items use the details callback: assets are read locally, and anything else is
            // fetched by url.
            Audio509743_DetailsCallback callback = new Audio509743_DetailsCallback(this, item);
            if (item.isAsset()) {
              LocalFileTask localFileTask = new LocalFileTask(callback);
              trackInfoTask = localFileTask;
              try {
                String url = item.uri;
                // The playlist folder is prefixed to asset urls, so folder "music" and url "a.mp3"
                // open "music/a.mp3". Before the list arrives, the page's own folder is used.
                String folder = playlist != null ? playlist.folder : "Audio509743/playlist_1";
                if (folder != null && !"".equals(folder)) {
                  url = folder + "/" + url;
                }
                AssetFileDescriptor fd = getAssets().openFd(url);
                localFileTask.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio509743_AssetFailedRunnable(this, item));
                }
              }
            } else {
              RemoteTrackTask remoteTrackTask = new RemoteTrackTask(callback);
              trackInfoTask = remoteTrackTask;
              remoteTrackTask.execute(new String[]{item.uri});
            }
          }
        } else if (mainHandler != null) {
          mainHandler.post(new Audio509743_NoTrackRunnable(this));
        }
        break;
      }
    }
  }

  /**
   * Coming back from the write-settings screen, granted access continues into the storage
   * permission step with the stored track; a refusal clears the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          checkPermissionThen(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
   * phone-capable device when setting a ringtone; each failure shows its own toast. On success
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setTrackAs(int trackIndex, int trackType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
          playlist.getItem(trackIndex) : null;
        if (trackItem != null) {
          if (!trackItem.sourceType.isLiveStream()) {
            if (isPhoneCapable() || trackType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev794332.app950418.SetRingtoneService.RINGTONE_TYPE", trackType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            String toast = getString(R.string.unable_to_set_live_stream, getTypeName(trackType));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(trackType)), Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * The callers of setTrackAs pass only these three RingtoneManager types; any other value throws.
   */
  private String getTypeName(int trackType) {
    switch (trackType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + trackType);
  }

  /**
   * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as not
   * mounted.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  protected void onUserLeaveHint() {
  }
}
