/*
 * Drives one MediaControls player through a playlist. Commands arrive as intents in onStartCommand
 * or as direct calls from bound pages. playItem prepares an item asynchronously, onPrepared starts
 * it, onCompletion asks the playlist for the next item, and onError stops and reports. Every state
 * change is stored in playbackState, copied into the held playlist and broadcast locally, and the
 * empty protected hooks mark the same points for a subclass. Playlist managers reach the running
 * instance through the static callbacks, which post onto the main-thread handler.
 */
package com.mivorio.dev794332.app950418;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service every page plays through. It holds the page's playlist and plays its items
 * with a MediaPlayer (an asset, or a remote file or live stream by its URL), follows the list's
 * shuffle and repeat modes, keeps the audio focus and a foreground notification, answers the
 * PACKAGE_PREFIX.audio.action.* intents and reports back by local broadcasts. SoundboardService extends it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String PACKAGE_PREFIX = "com.mivorio.dev794332.app950418.";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks; null when none runs. */
    private static volatile AudioService instance;

    volatile PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null before the first item and after stop; otherwise one instance is reused and reset before
     * each new item.
     */
    MediaControls player;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /** The activities always set 0 here and false in setResumeFromLastPosition. */
    int startPosition;
    private boolean resumeFromLastPosition;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private AudioFocusRequest focusRequest;
    /** A PLAY for a playlist the service doesn't hold, waiting for onPlaylistLoaded. */
    private Intent pendingPlayIntent;
    /**
     * A main-looper handler, so work from a playlist manager's thread runs on the same thread as
     * the service's own callbacks and intents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called by a playlist manager, on its thread, after a fresh load with the loaded list (may be
     * null): the list gets the running service's state, and a PLAY that waited for it plays.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        // The service is read before posting, so the posted work acts on that instance. With no
        // running service or a null list, the call is dropped and a parked PLAY keeps waiting.
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.restoreState(playlist);
                Intent intent = service.pendingPlayIntent;
                if (intent != null && isPlaylistOf(playlist, intent)) {
                    // The parked intent is cleared and the list set before play, so play finds its
                    // playlist held and does not send the load intent again.
                    service.pendingPlayIntent = null;
                    service.setPlaylist(playlist);
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its thread, with the list an expansion made: the list gets
     * the running service's index and state.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.restoreState(playlist);
            }
        });
    }

    /** True if the PLAY's PLAYLIST_ID, else its PLAYLIST_MANAGER_PREFIX (which starts with the id), names the list. */
    private static boolean isPlaylistOf(Playlist playlist, Intent intent) {
        String id = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID");
        String prefix = intent.getStringExtra(PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // PLAYLIST_ID wins when present; the prefix is used only without it. The trailing dot
        // keeps ids apart: for id page3, prefix page3.m matches but page30.m does not.
        return playlist != null && playlist.id != null
                && (id != null ? id.equals(playlist.id) : prefix.startsWith(playlist.id + "."));
    }

    /** A copy of the playing list takes the service's player state and stays on its track. */
    private void restoreState(Playlist list) {
        // Only a list that isSamePlaylist reports as the held one is changed. With no current item
        // the index is -1, so the cursor stays where it is while playerState is still copied.
        if (list != null && list.isSamePlaylist(playlist)) {
            list.playerState = playbackState;
            int index = currentItem != null ? list.indexOfUri(currentItem.uri) : -1;
            if (list.isValidIndex(index)) list.setCurrentIndex(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player, the focus and the notification while instance still
        // points here.
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only binds; null intents and unknown actions do nothing.
        String action = intent != null ? intent.getAction() : null;
        // Each action is compared with a getter, so a subclass that overrides the getters answers
        // its own action strings. A null action matches nothing.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted with a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX of the playlist (its current index without one); the track already
     * loaded goes on, or resumes when paused. A PLAY naming a playlist the service doesn't hold
     * (the autoplay after a download) sends PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded.
     */
    void play(Intent intent) {
        if ((intent.hasExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID") || intent.hasExtra(PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX"))
                && !isPlaylistOf(playlist, intent)) {
            // The PLAY is parked even when no load intent is attached. Only one waits, so a newer
            // one replaces it, and a cancelled load intent is ignored.
            pendingPlayIntent = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
            return;
        }
        if (playlist == null) return;
        // Without TRACK_INDEX, the playlist's own cursor decides the track.
        int index = intent.getIntExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        // After the last track the cursor is -1; playing again starts from the first.
        if (!playlist.isValidIndex(index)) index = 0;
        // Only Playing or Paused count as loaded. A PLAY for the playing track does nothing, a
        // paused one resumes from its position without preparing again, and a PLAY for a track
        // still in Preparing starts its preparation over.
        if (hasCurrentTrack() && playlist.isCurrentIndex(index) && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            if (isPaused()) {
                startPlayer();
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playItem(playlist.getCurrentItem());
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // The url doubles as the title, and the FILE type lets a cached copy be played. The
        // playlist cursor is left alone, so when this track finishes, onCompletion still advances
        // the held list.
        if (url != null) playItem(new AudioItem(url, url, "", AudioItem.SourceType.FILE));
    }

    void playIfPaused(Intent intent) {
        // Delegating to play keeps the TRACK_INDEX and playlist checks. Any state but Paused
        // ignores the call.
        if (isPaused()) play(intent);
    }

    /** Only a playing track pauses, so a stopped service stays stopped. */
    void pause(boolean ignoreIfStopped) {
        if (playbackState != PlaybackState.Playing) return;
        // The audio focus and the foreground notification are kept while paused; only stop gives
        // them up.
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void stop() {
        if (player != null) {
            // onPlaybackReleased runs only when a player existed. The rest runs every time, so a
            // second stop broadcasts Stopped again.
            player.release();
            player = null;
            onPlaybackReleased();
        }
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    /** The next track of the play order; past the last one (repeat off) playback stops. */
    void skip() {
        if (playlist == null) return;
        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        playItem(playlist.getCurrentItem());
    }

    void rewind() {
        if (playlist == null) return;
        // A null current item after moving back makes playItem stop, as in skip.
        playlist.movePrevious();
        playItem(playlist.getCurrentItem());
    }

    /** Prepares the item from its start, or stops for none; onPrepared starts it. */
    private void playItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // Both broadcasts go out before preparing, so pages show the new title even if the source
        // then fails.
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        if (player == null) {
            player = new MediaControls();
            player.setAudioAttributes(getAudioAttributes());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a used player to its idle state, where setDataSource is allowed again.
            player.reset();
        }
        player.seekable = !item.sourceType.isLiveStream();
        // Only FILE items look for a cached copy, and a cached file counts as not streaming.
        // Example: a cached FILE plays its local path with streaming false; a LIVE item plays its
        // url with streaming true.
        String cachedPath = item.isCacheable() ? AudioCacheMap.findCachedPath(item.uri) : null;
        streaming = !item.isAsset() && cachedPath == null;
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist's folder: folder songs and uri a.mp3
                // open songs/a.mp3. Without a folder, the uri is used as is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // The hook gets the item's uri, not the cached path.
            onSourceUrl(item.uri);
            // Preparing is set only after the source is accepted; onPrepared then moves to
            // Playing.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source takes the same path as a player error: stop, then an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing and the notification is shown before the player actually
        // starts.
        onTrackInfo(getCurrentTitle(), mediaPlayer.getDuration());
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a held list there is nothing to advance to, so playback stops.
        if (playlist == null) {
            stop();
            return;
        }
        // When moveNext leaves no current item, playItem stops the service.
        playlist.moveNext(Playlist.AdvanceReason.TRACK_FINISHED);
        playItem(playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stops first, so the pages show the error after the stopped state.
        String message = getString(R.string.audio_error_playing, getCurrentTitle());
        stop();
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.ERROR").putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", message));
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void startPlayer() {
        // Focus is requested first, but start runs whether or not it was granted.
        requestAudioFocus();
        player.start();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The held list always carries the current state, and restoreState copies it into reloaded
        // copies of the list.
        if (playlist != null) playlist.playerState = state;
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE_PREFIX + "extra.STATE", state.name())
                .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", getSourceType()));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only if
        // it contains all of an intent's categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the foreground notification with this text. */
    void updateNotification(String text) {
        // Creating an existing channel again changes nothing, so this runs on every update; each
        // startForeground reposts the same id with the new text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build());
    }

    void requestAudioFocus() {
        // A held focus is not asked for again. When the request is refused, the state stays
        // NO_FOCUS and the next start asks again.
        if (audioFocusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocusForStream(getStreamType()))) {
            audioFocusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // If abandoning is refused, the state stays FOCUSED.
        if (audioFocusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocusLegacy())) {
            audioFocusState = FocusState.NO_FOCUS;
        }
    }

    /** Built once: abandoning the focus needs the instance it was requested with. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    AudioAttributes getAudioAttributes() {
        // Returns a new but equal set of attributes on every call, used for both the player and
        // the focus request.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** The PLAYER_TYPE sent with STATE_CHANGED: 0, as the activities send it. */
    int getSourceType() {
        return 0;
    }

    /**
     * Used only for the focus request before API 26.
     */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The hooks are empty here, for subclasses. onTrackInfo gets the title and the duration from
     * onPrepared; the others run after a source is set, a pause, the ERROR broadcast, a player
     * release, and at the very end of every stop.
     */
    protected void onTrackInfo(String title, long duration) {
    }

    protected void onSourceUrl(String url) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackReleased() {
    }

    protected void onPlaybackStopped() {
    }

    public String getPlayAction() {
        return PACKAGE_PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE_PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE_PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PACKAGE_PREFIX + "audio.action.NEXT";
    }

    public String getRewindAction() {
        return PACKAGE_PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * NEXT and PREVIOUS map onto the skip and rewind actions, so overriding getSkipAction or
     * getRewindAction also changes what onStartCommand matches.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** A reloaded or re-expanded copy of the playing list keeps the cursor on the playing track. */
    void setPlaylist(Playlist playlist) {
        // restoreState runs before the assignment, so it compares the new list with the one still
        // held. Example: in a reloaded copy where the playing uri sits at index 4, the cursor
        // moves to 4 and the list takes the current playerState.
        restoreState(playlist);
        this.playlist = playlist;
    }

    void setResumeFromLastPosition(boolean resume) {
        resumeFromLastPosition = resume;
    }

    /** The track being played or paused, null when none. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    String getNowPlayingText() {
        return getCurrentTitle();
    }

    PlaybackState getPlayerState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from the app. */
    boolean isStreaming() {
        // Set by each playItem and not cleared by stop, so it describes the last item prepared.
        return streaming;
    }

    /** A track is loaded, so its duration and position are known. */
    boolean hasCurrentTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    int getDuration() {
        // Returns -1 outside Playing and Paused, so the player is never asked while preparing or
        // after release.
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // Only a loaded track whose player supports SEEK_TO moves. The broadcast carries the
        // requested position, not one read back from the player.
        if (hasCurrentTrack() && player.supports(MediaControls.Action.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED").putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a held list the defaults are OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
