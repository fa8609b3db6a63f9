/*
 * Keeps a page's tracks in a fixed list plus a separate play order, so shuffling rearranges only
 * the order array while list positions, which the cursor and the adapter rows use, stay put. The
 * cursor holds a list position or -1, and moveNext and movePrevious step through the play order by
 * mapping it with orderPosition and indexAt. PlaylistExpander turns resource arrays, and any
 * fetched m3u lists, into items, and build() makes the Playlist from them. PlaylistLoader
 * round-trips a Playlist through toJson and fromJson. Since the constructor is private, only these
 * two nested classes create playlists.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A page's list of tracks with its cursor, its play order and its modes. PlaylistExpander builds
 * one from the page's four track arrays; PlaylistLoader saves it to and loads it from a JSON file
 * in app-private storage.
 */
public class Playlist {
    /**
     * SHUFFLE makes moveNext and movePrevious follow the order array; SEQUENTIAL ignores that
     * array even if shuffle() has filled it.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only on TRACK_FINISHED; ALL_TRACKS makes both moveNext and movePrevious
     * wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the cursor moves on: a skip by the user, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    /** The owning activity's class name. */
    String id;
    String name;
    /** The asset folder, e.g. "Audio509743/playlist_1". */
    String folder;
    ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson never writes playerState, so a loaded playlist starts as Stopped; the adapter reads
     * this field to pick a row's icon.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Only setItems adds to the list, so list positions never change after it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffle order: order[k] is the list position played k-th. List positions never move. */
    private int[] order = new int[0];
    /**
     * -1 means no current track: either the list is empty or playback ran past the end without
     * repeat.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Takes the items in list order, with the play order the same and the cursor on the first. */
    private void setItems(List<AudioItem> list) {
        // This appends with addAll, so it relies on an empty list; fromJson and build call it once
        // on each new Playlist.
        items.addAll(list);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // An invalid index gives null rather than an exception, so getCurrentItem returns null
        // while the cursor is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index is not checked. After an out-of-range value, getCurrentItem returns null, and
     * moveNext starts again at the first track of the order because orderPosition returns -1 for
     * it.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first position whose uri matches, comparing uris only, or -1 when none does.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The place of a list position in the play order, -1 for an invalid one. */
    private int orderPosition(int index) {
        // Linear search of the order. For example, with order {2, 0, 1}, list position 0 is found
        // at k = 1.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
            return -1;
        }
        // In sequential play the order position is the list position itself.
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int orderPosition) {
        // The argument must be in 0..size-1, because under SHUFFLE it indexes the array directly.
        // moveNext and movePrevious only pass values in that range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[orderPosition] : orderPosition;
    }

    /**
     * Moves the cursor to the next track of the play order (the shuffle order under SHUFFLE). A
     * finished track plays again under ONE_TRACK, while a MANUAL skip moves on. Past the end of the
     * order the cursor wraps to the first track under ALL_TRACKS; otherwise it becomes -1, which
     * tells the player to stop. From -1 it starts again at the first track of the order.
     */
    void moveNext(AdvanceReason reason) {
        // A track repeats only while the cursor is on one; from -1 the code goes on to advance.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        // A cursor of -1 gives position -1, so next is 0 and play restarts. With order {2, 0, 1}
        // and the cursor on 0, the position is 1, next is 2, and the cursor becomes order[2] = 1.
        int next = orderPosition(currentIndex) + 1;
        // With 3 tracks and the cursor on the last, next is 3: ALL_TRACKS turns it into 0, while
        // OFF leaves it at 3, which becomes -1 below.
        if (next >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        }
        currentIndex = next < items.size() ? indexAt(next) : -1;
    }

    /**
     * Moves the cursor to the previous track of the play order. Before the first track it wraps to
     * the last under ALL_TRACKS and otherwise stays on the first.
     */
    void movePrevious() {
        // Without this guard, indexAt(0) would index an empty order under SHUFFLE, and under
        // SEQUENTIAL the cursor would be set to an invalid 0.
        if (items.isEmpty()) {
            return;
        }
        int previous = orderPosition(currentIndex) - 1;
        // With 3 tracks and the cursor first in the order, previous is -1: ALL_TRACKS gives 2, and
        // OFF or ONE_TRACK gives 0, so the cursor stays put.
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(previous);
    }

    /** Makes a new random play order; the items keep their list positions. */
    void shuffle() {
        Random random = new Random();
        // Fisher–Yates swaps from the end make every order equally likely. The cursor is left
        // alone, so the current track keeps playing while its place in the order moves.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** The same logical playlist, which a reloaded or re-expanded version still is. */
    boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, and two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    boolean sameInstance(Object other) {
        return this == other;
    }

    /** This object, or the same tracks in the same shuffle order. */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Both order arrays are walked in step, whatever the shuffle mode, and the tracks at
        // order[k] are compared.
        for (int k = 0; k < order.length; k++) {
            if (!AudioItem.areSameTrack(items.get(order[k]), other.items.get(other.order[k]))) {
                return false;
            }
        }
        return true;
    }

    /** A debug hook the activities call before comparing playlists; it checks nothing. */
    static void validateState() {
    }

    /** True if any track of the arrays is of a type expanded in the background (m3u). */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Only the types array is read; one m3u entry is enough.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.SourceType.of(type) == AudioItem.SourceType.M3U) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // These keys must match the ones fromJson reads.
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("expansionMode", expansionMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // The saved value may be -1 and comes back as it is.
        json.put("currentIndex", currentIndex);
        JSONArray jsonOrder = new JSONArray();
        JSONArray jsonItems = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            // order[i] is stored at position i, so the saved order array has exactly as many
            // entries as the items array.
            jsonOrder.put(order[i]);
            // org.json drops a key that is put with a null value, so a missing field is read back
            // as null by optString below.
            jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year)
                    .put("type", item.sourceType.name()));
        }
        json.put("order", jsonOrder);
        json.put("items", jsonItems);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback returns null when the key is absent.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        // An unknown name makes valueOf throw IllegalArgumentException, and a missing key makes
        // getString throw JSONException; load turns either into FAILED.
        playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            // uri and type are required for each item; the other fields may be absent.
            AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title", null),
                    jsonItem.optString("description", null),
                    AudioItem.SourceType.valueOf(jsonItem.getString("type")));
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            list.add(item);
        }
        // setItems must run first, because it sizes order to the item count; the loop then
        // overwrites its identity order.
        playlist.setItems(list);
        JSONArray jsonOrder = json.getJSONArray("order");
        for (int k = 0; k < playlist.order.length; k++) {
            // As many entries are read as there are items, so a shorter saved array throws
            // JSONException. The values themselves are not range-checked.
            playlist.order[k] = jsonOrder.getInt(k);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in app-private storage. The main thread
     * may set state to CANCELLED at any time; load() then stops reading.
     */
    public static class PlaylistLoader {
        /**
         * FAILED covers only content that is read but malformed; I/O errors come out as exceptions
         * instead.
         */
        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        /**
         * volatile because the main thread writes CANCELLED while the loading thread reads it.
         */
        volatile State state = State.PENDING;
        /** When the loaded file was saved, in epoch milliseconds. */
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The file was read but is not a playlist. */
        boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; FileNotFoundException if there is none, isFailed() if it is malformed. */
        void load(Context context, String filename) throws IOException {
            // If the loader was cancelled before it started, nothing is read and the playlist is
            // left as it was.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Cancellation is checked once per line; the finally block still closes the
                    // reader on this early return.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    // The newline that readLine strips is added back; JSON ignores whitespace, so
                    // the text parses the same.
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A file without savedTimeMillis fails; every file written by save has it.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                // A cancel that arrives during parsing keeps CANCELLED, even though playlist and
                // savedTimeMillis have already been set.
                if (state != State.CANCELLED) {
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * Returns the playlist given to the constructor, or else the last one load parsed; null if
         * there is neither.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] bytes;
            try {
                // Needs a playlist, as given by the one-argument constructor. The bytes are built
                // before the file is opened, so a JSON error leaves the old file untouched.
                bytes = playlist.toJson().put("savedTimeMillis", System.currentTimeMillis())
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // Wrapping it means callers handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file. An IOException while writing leaves state
            // at RUNNING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = State.COMPLETED;
        }
    }

    /**
     * Builds a playlist from a page's four track arrays, one item per index. An m3u entry is
     * fetched over HTTP and replaced by its entries as file tracks, so a list with one is
     * expanded on a playlist manager's worker thread; cancel() stops it between entries.
     */
    public static class PlaylistExpander {
        String id;
        String name;
        String folder;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * build() copies these settings into the Playlist it makes.
         */
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * Cancellation is a separate flag so it cannot be lost when expand overwrites state with
         * COMPLETED.
         */
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
            // The name is the caller's simple class name, and id stays null.
            name = context.getClass().getSimpleName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            // The arrays are passed in expand's order; titles, descriptions and types each need at
            // least as many entries as files.
            return expand(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        /** Makes the items; an unknown track type or a list that can't be read fails the expansion. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            try {
                // The loop stops at the next item once cancel() is called.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.SourceType.of(trackTypes[i]));
                    if (item.sourceType == AudioItem.SourceType.M3U) {
                        // The m3u item itself is never added, only the entries it lists.
                        readM3u(item);
                    } else {
                        items.add(item);
                    }
                }
                // This is reached after a cancel as well; build() checks the cancelled flag
                // separately.
                state = PlaylistLoader.State.COMPLETED;
            } catch (IOException | IllegalArgumentException e) {
                state = PlaylistLoader.State.FAILED;
            }
            return this;
        }

        /**
         * Adds the entries of a remote M3U list as file tracks. An entry's title is the one of its
         * #EXTINF line, else the list's title; relative uris are taken from the list's URL.
         */
        private void readM3u(AudioItem list) throws IOException {
            // A malformed uri throws MalformedURLException, an IOException, which fails the
            // expansion.
            URL url = new URL(list.uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                String line;
                String title = list.title;
                // Cancellation is checked before each line is handled.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // An #EXTINF line with no comma, like every other line starting with "#", is
                    // skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                        // "#EXTINF:123,Artist - Title" gives the title "Artist - Title".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(url, line).toString(), title, list.description,
                                AudioItem.SourceType.FILE));
                        // An #EXTINF title therefore applies only to the entry right after it.
                        title = list.title;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The playlist; null if the expansion failed or was cancelled. */
        Playlist build() {
            // Building is allowed while state is still PENDING, which gives an empty playlist.
            if (state == PlaylistLoader.State.FAILED || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setItems copies the items into the playlist's own list, so later changes to the
            // expander's list don't reach it.
            playlist.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE && !items.isEmpty()) {
                playlist.shuffle();
                // Play then starts at order[0], not at list position 0.
                playlist.currentIndex = playlist.indexAt(0);
            }
            return playlist;
        }
    }
}
