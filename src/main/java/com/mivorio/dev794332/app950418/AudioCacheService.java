/*
 * Runs an Android service that keeps a map from audio URLs to downloaded files and hands the
 * actual work to separate services for downloading, loading, saving and updating a cache file.
 * Requests arrive as start intents or as direct calls through the binder. Results come back as
 * local broadcasts, which the service re-broadcasts under its own action names. The active map is
 * `cache`, which belongs to `currentFileName`. A static registry keyed by file name holds the maps
 * that saves and loads work on. `savingFileName` and `loadingFileName` stop a second save or load
 * of the same file, `activeDownloads` decides when the foreground notification goes away, and
 * `lastChangeTime` compared with `lastSavedTime` decides whether a save is due.
 */
package com.mivorio.dev794332.app950418;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi so that bound clients, which receive a ServiceBinder wrapping this
 * instance from onBind, can call the public methods directly instead of sending intents.
 */
public class AudioCacheService
  extends Service
  implements CacheServiceApi
{
  /**
   * Static, so it is shared by every instance of the service and reachable through
   * findRegisteredMap. It is created on first use by registerMap and keyed by cache file name; a
   * null map removes the entry.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager localBroadcastManager;
  private CacheServiceApi.StatusListener statusListener;
  /**
   * File name of the save that is in flight, or empty when no save is running. startSaver refuses
   * to start a save under the name stored here, and each saver result clears it.
   */
  private String savingFileName;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * File name of the load that is in flight, or empty when none is running. loadCache ignores a
   * request for this name, and the loader receiver clears it on a result for it.
   */
  private String loadingFileName;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads the foreground notification is currently covering.
   * startForegroundNotification raises it and finishDownload lowers it; when it reaches zero the
   * notification is removed.
   */
  private int activeDownloads;
  /**
   * Stamped by every map status change and by every finished load. needsSave compares it with
   * lastSavedTime.
   */
  private long lastChangeTime;
  /**
   * Stamped only when the saver confirms a save of the file in savingFileName.
   */
  private long lastSavedTime;
  /**
   * URLs already handed to the downloader or reported as downloading. startDownload returns early
   * for these, so a second request does not count twice; the set is null whenever it is empty.
   */
  private Set<String> pendingUrls;
  /**
   * Empty until a cache file is selected. Empty FILENAME extras fall back to this name, and
   * download intents carry it so results can be matched to the map they belong to.
   */
  private String currentFileName = "";
  /**
   * A cache file whose load waits for the running save. Each saver outcome loads it and then
   * clears it, and loadCache clears it when it starts that load directly.
   */
  private String pendingFileName = "";
  /**
   * Attached to every map that becomes the active one. A deletion result becomes a DELETED
   * broadcast, or an ERROR broadcast carrying the localized message with the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean success) {
      if (success) {
        AudioCacheService.this.broadcastDeleted(key, path);
        return;
      }
      AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Created at construction so `cache` is never null before onCreate. onCreate replaces it only if
   * it is null or the EMPTY instance.
   */
  private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);
  /**
   * Attached as the status listener of the active map. Stamping lastChangeTime first makes
   * needsSave true, so the next saveIfChanged writes the change. The status goes out as its enum
   * name; an external listener, if one is set, is called after the broadcast.
   */
  private CacheServiceApi.StatusListener mapStatusListener = new CacheServiceApi.StatusListener()
  {
    @Override
    public final void onStatusChanged(String file, CacheItem.Status status)
    {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev794332.app950418.extra.STATUS", status.name());
      intent.putExtra("com.mivorio.dev794332.app950418.extra.FILE", file);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.onStatusChanged(file, status);
      }
    }
  };

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    // Channels exist only from API 26 on. The id "audio_cache" must match the one given to the
    // notification builder in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= 26)
    {
      // Download notifications make no sound and are hidden on the lock screen.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Keeps a map that is already present, and builds a fresh one of defaultCacheSize entries only
    // when there is none or only the EMPTY placeholder.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY))
    {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    // Without this, status changes in the map would neither stamp lastChangeTime nor be broadcast.
    cache.statusListener = mapStatusListener;
    // Each receiver is registered once, and only with LocalBroadcastManager, so it hears only
    // broadcasts sent inside this process; onDestroy unregisters all four in the same way.
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev794332.app950418.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev794332.app950418.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev794332.app950418.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in flight, so the first save of any non-empty name passes the guard
        // in startSaver.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Starts with no load in flight for the same reason.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START and SET_ITEM need no further work here
    if (!action.equals("com.mivorio.dev794332.app950418.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev794332.app950418.AudioCache.action.SAVE_CACHE")) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        // A missing or empty FILENAME falls back to the current cache file. If both are empty,
        // startSaver ignores the request.
        if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
        // With ONLY_IF_CHANGED set, the save runs only when a status change came after the last
        // confirmed save; without it, the save always runs.
        if (!intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.ONLY_IF_CHANGED", false) || needsSave()) {
          saveCache(fileName);
        }
      } else if (action.equals("com.mivorio.dev794332.app950418.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        // Same fallback as for saving: an empty or missing name means the current cache file.
        loadCache((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName
            : fileName);
      } else if (!action.equals("com.mivorio.dev794332.app950418.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.mivorio.dev794332.app950418.AudioCache.action.DOWNLOAD")) {
          // OVERWRITE, AUTOPLAY and the optional PendingIntent are read as extras and passed
          // straight to startDownload; missing booleans default to false.
          startDownload(intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI"),
              intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false),
              (PendingIntent) intent.getParcelableExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev794332.app950418.AudioCache.action.DELETE")) {
          deleteCache(intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI"));
        }
      }
    }
    // The system does not recreate the service after killing it unless
    // new start intents are pending.
    return START_NOT_STICKY;
  }

  /**
   * Counts one more download and posts the notification under the fixed id. Repeated calls replace
   * the same notification rather than adding new ones.
   */
  private void startForegroundNotification(Notification notification)
  {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Writes the active map under currentFileName only when something changed since the last
   * confirmed save. It is called when the last download finishes and in onDestroy.
   */
  private void saveIfChanged()
  {
    if (needsSave()) {
      System.currentTimeMillis();
      startSaver(currentFileName, cache);
    }
  }

  private void saveCache(String fileName)
  {
    startSaver(fileName, cache);
  }

  /**
   * Skips empty names, a null map, and a name already being saved; for example, while "a" is
   * saving, a second save of "a" is dropped until a saver result clears savingFileName. The map is
   * registered under the name before the saver starts, because the saver intent carries only the
   * file name. ContextCompat.startForegroundService uses startForegroundService on API 26 and
   * later, and startService on earlier versions.
   */
  private void startSaver(String fileName, AudioCacheMap map)
  {
    if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(fileName, map);
      intent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
      savingFileName = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * The result returns to AudioCacheLoaderReceiver, which installs the map only if this file is
   * still the current one. Starting the load directly also settles a waiting pendingFileName for
   * the same file.
   */
  final void loadCache(String fileName)
  {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * An empty or null name is ignored; a null map removes the entry instead of storing it, since
   * ConcurrentHashMap accepts no null values.
   */
  public static void registerMap(String fileName, AudioCacheMap map)
  {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
          return;
        }
        cacheMaps.remove(fileName);
      }
    }
  }

  public static AudioCacheMap findRegisteredMap(String fileName)
  {
    // Returns null for an empty name or before any map has been registered.
    return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
  }

  /**
   * Asks the loader to read another cache file in merge-and-delete mode. The result is handled by
   * mergeLoadedCache in the loader receiver. Files flagged as not found earlier, and the current
   * file, are skipped. fileName is dereferenced at once, so it must be non-null.
   */
  public final void mergeAndDeleteCache(String fileName)
  {
    if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev794332.app950418.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * Re-registers the active map under its name before saving, so the registry entry matches the
   * map being written.
   */
  private void saveCurrentCache()
  {
    registerMap(currentFileName, cache);
    saveCache(currentFileName);
  }

  /**
   * Reuses a map already registered under fileName. It then takes over this service's listeners
   * and, when merge is true, absorbs the entries of the outgoing map. With no registered map, it
   * installs an empty map at once and starts loading the file; the loader receiver later swaps in
   * the loaded data. currentFileName changes in both branches.
   */
  private void switchCache(String fileName, boolean merge)
  {
    AudioCacheMap map = findRegisteredMap(fileName);
    if (map == null)
    {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cache.statusListener = mapStatusListener;
      registerMap(fileName, cache);
      loadCache(fileName);
    }
    else
    {
      map.deleteListener = deleteListener;
      map.statusListener = mapStatusListener;
      if (merge && cache != null && map != cache) {
        map.mergeFrom(cache);
      }
      cache = map;
    }
    currentFileName = fileName;
  }

  /**
   * Selecting the current file does nothing. The very first selection (no current name yet) merges
   * entries gathered so far into the new file's map. Later switches save the outgoing cache first
   * and do not merge, so the two files stay separate. With no active map, it switches without
   * saving.
   */
  public final void selectCache(String fileName)
  {
    if (fileName.length() > 0) {
      if (cache != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCache(fileName, true);
          return;
        }
        saveCurrentCache();
      }
      switchCache(fileName, false);
    }
  }

  private boolean needsSave() {
    // Both stamps come from System.currentTimeMillis, so a change in the same millisecond as a
    // save is not seen as newer.
    return lastChangeTime > lastSavedTime;
  }

  /**
   * The set is created on demand, because untrackPending sets it to null whenever it becomes
   * empty.
   */
  private void trackPending(String url) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(url);
  }

  final boolean isPending(String url) {
    return (pendingUrls != null) && (url != null) && (pendingUrls.contains(url));
  }

  /**
   * Queues a plain download: no overwrite, no autoplay, no autoplay intent.
   */
  public final boolean enqueueDownload(String url)
  {
    return startDownload(url, false, false, null);
  }

  /**
   * Built once and reused, so progress updates change the same ongoing notification.
   * setOnlyAlertOnce keeps the updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * A URL already pending returns true without counting again. Otherwise the notification is
   * raised first, which counts one download. Every later exit either hands the URL to the
   * downloader, which ends the count through a result broadcast, or calls finishDownload to undo
   * the count. Returns false for a null or empty URL, a missing map, or no connectivity.
   */
  public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(url)) {
      return true;
    }
    startForegroundNotification(getNotificationBuilder().setContentText("").build());
    if (cache != null && url != null && url.length() > 0) {
      // When overwrite is false and the map says the URL is cached, the file on disk is still
      // checked. A stale entry whose file is gone falls through to a fresh download.
      if (!overwrite && cache.isCached(url)) {
        String path = cache.getPath(url);
        if (new File(path).exists()) {
          cache.setStatus(url, CacheItem.Status.READY);
          broadcastAlreadyInCache(url, path);
          finishDownload();
          return true;
        }
      }
      if (ConnectivityUtil.isAvailable()) {
        cache.setStatus(url, CacheItem.Status.QUEUED);
        // Creates the cache directory if it is missing, before the downloader writes into it.
        new File(cache.getDirectory()).mkdirs();
        // The generated name is stored first so that getPath(url) on the next lines returns the
        // download target.
        String fileName = cache.createFileName(url);
        cache.setFileName(url, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev794332.app950418.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.mivorio.dev794332.app950418.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current at request time.
        // FileDownloaderReceiver compares this tag to route the result.
        intent.putExtra("com.mivorio.dev794332.app950418.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev794332.app950418.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev794332.app950418.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev794332.app950418.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Tracked only after the downloader has been started; later requests for the same URL then
        // return early.
        trackPending(url);
        return true;
      }
    }
    finishDownload();
    return false;
  }

  /**
   * A cancel is sent only for URLs that are QUEUED or DOWNLOADING. The outcome arrives as a
   * FileDownloader CANCELLED broadcast, not as a return value.
   */
  public final void cancelDownload(String url) {
    if (cache != null && url != null && url.length() > 0) {
      CacheItem.Status status = cache.getStatus(url);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent intent = new Intent("com.mivorio.dev794332.app950418.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev794332.app950418.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev794332.app950418.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true for any cached URL once connectivity is available, before deletion has finished.
   * If the file is already gone, the entry is reset at once to not downloaded and READY. Otherwise
   * FileDeleteTask deletes it in the background, and its callback resets the entry and broadcasts
   * DELETED, or broadcasts ERROR on failure.
   */
  public final boolean deleteCache(final String url) {
    if (cache != null && url != null && url.length() > 0 && ConnectivityUtil.isAvailable() && cache.isCached(url)) {
      final String path = cache.getPath(url);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
          {
            @Override
            public final void onComplete(boolean success) {
              if (success) {
                AudioCacheService.this.cache.setDownloaded(url, false);
                AudioCacheService.this.cache.setStatus(url, CacheItem.Status.READY);
                AudioCacheService.this.broadcastDeleted(url, path);
                return;
              }
              AudioCacheService.this.broadcastError(url,
                  AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
          }).execute(new String[] { path });
        } else {
          cache.setDownloaded(url, false);
          cache.setStatus(url, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * This accessor and those down to getItemTempPath forward to the active map. When `cache` is
   * null, which happens after onDestroy, they return "", an empty item or false, or do nothing.
   */
  public final String getCacheDirectory()
  {
    if (cache != null) {
      return cache.getDirectory();
    }
    return "";
  }

  public final CacheItem getCacheItem(String url)
  {
    if (cache != null) {
      return cache.getItem(url);
    }
    return CacheItem.empty();
  }

  public final boolean hasItem(String url)
  {
    if (cache != null) {
      return cache.hasItem(url);
    }
    return false;
  }

  public final boolean hasCachedFile(String url)
  {
    if (cache != null) {
      return cache.isCached(url);
    }
    return false;
  }

  public final void setItemFlag(String url, boolean downloaded)
  {
    if (cache != null) {
      cache.setDownloaded(url, downloaded);
    }
  }

  public final void setItemProgress(String url, int progress)
  {
    if (cache != null) {
      cache.setProgress(url, progress);
    }
  }

  public final void setItemState(String url, CacheItem.Status status)
  {
    if (cache != null) {
      cache.setStatus(url, status);
    }
  }

  public final void setItemProgressState(String url, int progress, CacheItem.Status status)
  {
    if (cache != null) {
      cache.setProgressStatus(url, progress, status);
    }
  }

  public final String getItemPath(String url)
  {
    if (cache != null) {
      return cache.getPath(url);
    }
    return "";
  }

  public final String getItemTempPath(String url)
  {
    if (cache != null) {
      return cache.getTempPath(url);
    }
    return "";
  }

  /**
   * Receivers are removed first, so no results arrive during teardown. The save comes next, while
   * `cache` is still set, because startSaver needs a non-null map. The listeners are detached
   * last, because the map may stay in the static registry and would otherwise keep calling into
   * this destroyed service.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null)
    {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  /**
   * These two overrides only call the superclass.
   */
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new binder around this service.
    return new ServiceBinder<>(this);
  }

  /**
   * This method and those down to broadcastError send local broadcasts under the service's own
   * actions. Receivers subscribe with the DEFAULT category added to each intent.
   */
  final void broadcastDownloaded(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
    intent.putExtra("com.mivorio.dev794332.app950418.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
    intent.putExtra("com.mivorio.dev794332.app950418.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
    intent.putExtra("com.mivorio.dev794332.app950418.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used where no message is available: the FILE extra is empty and no ERROR_MESSAGE extra is
   * sent.
   */
  final void broadcastGenericError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev794332.app950418.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Stores one boolean per cache file, keyed as "notfound_" plus the file name, in the private
   * preferences file "AudioCacheService". apply() writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if (fileName != null && fileName.length() > 0) {
      // Each file gets its own "notfound_" flag.
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Reads the flag that markNotFound sets. An empty name, or a file never flagged, gives false.
   */
  private static boolean isMarkedNotFound(Context context, String fileName)
  {
    boolean notFound = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        notFound = preferences.getBoolean("notfound_" + fileName, false);
      }
    }
    return notFound;
  }

  // Merges a cache loaded from another file into the current one and deletes that file.
  private boolean mergeLoadedCache(String fileName)
  {
    // Works only for a file other than the current one that has a map in the registry; otherwise
    // it returns false. The active map's entries are merged into the loaded map, which then
    // becomes the active map under the current file name. After that the source file is deleted,
    // flagged as not found so it is never requested again, and dropped from the registry.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
      AudioCacheMap map = findRegisteredMap(fileName);
      if (map != null) {
        if (map != null) {
          map.deleteListener = deleteListener;
          map.statusListener = mapStatusListener;
          if (map != cache && cache != null) {
            map.mergeFrom(cache);
          }
          cache = map;
          registerMap(currentFileName, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is ignored.
        File file = getFileStreamPath(fileName);
        String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
            }
          }).execute(new String[] { absolutePath });
        }
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(fileName);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Resets the set to null once it is empty, which isPending treats as "nothing pending".
   */
  private void untrackPending(String url)
  {
    if (pendingUrls != null) {
      pendingUrls.remove(url);
      if (pendingUrls.isEmpty()) {
        pendingUrls = null;
      }
    }
  }

  /**
   * Clamps at zero, so extra calls cannot drive the count negative. When the last download ends,
   * pending changes are saved and stopForeground(true) removes the notification.
   */
  private void finishDownload()
  {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  // Records a download that belongs to a cache file other than the current one.
  private void startUpdater(String cacheFileName, String key, String path, Intent source)
  {
    if (cacheFileName != null && !cacheFileName.isEmpty()) {
      if (key != null && !key.isEmpty()) {
        if (path != null && !path.isEmpty()) {
          Intent intent = new Intent("com.mivorio.dev794332.app950418.AudioCacheUpdater.action.SET_DOWNLOADED",
              null, getApplicationContext(), AudioCacheUpdater.class);
          if (source != null) {
            intent.putExtras(source.getExtras());
          }
          intent.putExtra("com.mivorio.dev794332.app950418.extra.AUDIO_CACHE_FILENAME", cacheFileName);
          intent.putExtra("com.mivorio.dev794332.app950418.extra.KEY", key);
          intent.putExtra("com.mivorio.dev794332.app950418.extra.PATH", path);
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }

  /**
   * Keeps the part after the last '/', or after the last '\\' if there is no '/'. For example,
   * "/music/a/b.mp3" gives "b.mp3", "x\\y.ogg" gives "y.ogg", a name with no separator comes back
   * unchanged, and null gives "".
   */
  static String fileNameOf(String path)
  {
    if (path == null) {
      return "";
    }
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    if (index >= 0) {
      index++;
      return path.substring(index);
    }
    return path;
  }

  /**
   * The same capacity the field initializer uses for the first map.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  /**
   * Handles results of AudioCacheUpdater, which records downloads that belong to a cache file
   * other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.PATH");
          // Autoplay fires before any bookkeeping. A cancelled PendingIntent is ignored.
          if (intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          // Only a URL this service counted as pending ends a download count. Other URLs still get
          // the DOWNLOADED broadcast.
          if (isPending(key)) {
            untrackPending(key);
            broadcastDownloaded(key, path);
            finishDownload();
            return;
          }
          broadcastDownloaded(key, path);
        }
        return;
      }
      // A cancelled or failed update only settles the count for pending URLs; nothing is
      // broadcast.
      if ("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          untrackPending(key);
          finishDownload();
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          untrackPending(key);
          finishDownload();
        }
      }
    }
  }

  /**
   * Routes FileDownloader results. An event counts as current when its cache-file tag equals
   * currentFileName; events for other files are still applied when the active map already has the
   * URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
      if ("com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
          String path = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.TO_PATH");
          // Tracked again here, so a download the service did not start itself still ends the
          // count when its result arrives.
          cache.setStatus(url, CacheItem.Status.DOWNLOADING);
          trackPending(url);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory("android.intent.category.DEFAULT");
          downloadingIntent.putExtra("com.mivorio.dev794332.app950418.extra.FROM_URI", url);
          downloadingIntent.putExtra("com.mivorio.dev794332.app950418.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.mivorio.dev794332.app950418.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (isCurrent || cache.hasItem(url)) {
            String path = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.TO_PATH");
            cache.setDownloaded(url, true);
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev794332.app950418.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // A download tagged with the current file always ends one count, even if the URL was
            // not in pendingUrls.
            boolean wasPending = isCurrent || isPending(url);
            untrackPending(url);
            broadcastDownloaded(url, path);
            if (wasPending) {
              finishDownload();
            }
          }
          // A download tagged for another cache file is also passed to the updater, so that file's
          // record marks it downloaded even though its map is not active.
          if (!isCurrent) {
            String path = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.TO_PATH");
            startUpdater(cacheFileName, url, path, intent);
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
          long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app950418.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app950418.extra.TOTAL_BYTES", 0L);
          String path = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.TO_PATH");
          String name = path != null ? fileNameOf(path) : "";
          // Bytes are cast to int for the progress bar, and the text shows only the last path
          // segment.
          Notification notification = getNotificationBuilder().setContentText(name)
              .setProgress((int) totalBytes, (int) progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
          // The status changes whenever the URL is known, but the count ends only for current or
          // pending downloads.
          cache.setStatus(url, CacheItem.Status.CANCELLED);
          if (isCurrent || isPending(url)) {
            untrackPending(url);
            finishDownload();
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cache.hasItem(url))) {
          cache.setStatus(url, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE");
          // The downloader's message is forwarded when present; otherwise the generic error is
          // sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.ERROR");
            errorIntent.addCategory("android.intent.category.DEFAULT");
            errorIntent.putExtra("com.mivorio.dev794332.app950418.extra.ERROR_MESSAGE", errorMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastGenericError();
          }
          if (isCurrent || isPending(url)) {
            untrackPending(url);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Handles results of AudioCacheLoader for both plain loads and merge-and-delete loads.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // A merge result stamps lastChangeTime, so the merged map is saved later. If no map is
          // registered for the file, nothing is broadcast.
          if (intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.MERGE_AND_DELETE", false)) {
            if (mergeLoadedCache(fileName)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              return;
            }
          } else if (fileName.equals(currentFileName)) {
            switchCache(fileName, true);
            if (fileName.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        // In merge mode, a missing file is flagged so mergeAndDeleteCache never asks for it again,
        // and no error is broadcast.
        if (intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
          return;
        }
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastGenericError();
          loadingFileName = "";
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        // Errors during merge mode are dropped silently. For a plain load, only the load being
        // tracked reports an error.
        if (!intent.getBooleanExtra("com.mivorio.dev794332.app950418.extra.MERGE_AND_DELETE", false)
            && fileName != null && fileName.equals(loadingFileName)) {
          broadcastGenericError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles results of AudioCacheSaver. Only the save named in savingFileName is acted on. Every
   * outcome clears that name and then starts the load waiting in pendingFileName.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          // Recording the save time makes needsSave false until the next status change.
          lastSavedTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev794332.app950418.AudioCache.broadcast.SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.mivorio.dev794332.app950418.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
            AudioCacheService.this.loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app950418.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app950418.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFileName))) {
          broadcastGenericError();
          savingFileName = "";
          if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
            AudioCacheService.this.loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }
}
