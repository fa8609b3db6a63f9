package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: url → CacheItem, at most maxEntries of them, the least recently used going
 * first together with its file. Files live in the app's cache directory. Every change is told to
 * statusListener. Thread-safe. Saved as the serialized map of its entries.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheServiceApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxEntries) {
                return false;
            }
            File file = new File(getDirectory(), eldest.getValue().fileName);
            if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry has a downloaded file. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        changed(key);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
        changed(key);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
        changed(key);
    }

    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    /** The URL's hash keeps the names of different URLs apart, the guessed name keeps them readable. */
    String createFileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * The path of the entry's file, null before it has a file name. A key that is no entry is
     * taken as a file name in the cache directory, as the activities pass CacheItem.fileName.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : null;
    }

    synchronized String getTempPath(String key) {
        String path = getPath(key);
        return path != null ? path + ".tmp" : null;
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** Writes the entries to the app's private file fileName. */
    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(new LinkedHashMap<>(items));
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, getItem(key).status);
        }
    }
}
