/*
 * Provides the values that Audio521217 reads through its overridable methods, so the shared page
 * code shows this page's tracks. It names the title string, the four track arrays and the row
 * layout. It fixes the playlist folder, playlist file and cache file names. Playlist state calls
 * go to Audio509749_PlaylistManager's static methods, and factories build the lookup helpers. The
 * class holds no fields of its own.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;

/**
 * Page Audio509749: page Audio521217 with its own title, tracks, row layout, playlist files,
 * playlist manager and lookup helpers.
 */
public class Audio509749 extends Audio521217
{
    @Override protected int getTitleResId() { return R.string.Audio509749_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio509749_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio509749_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio509749_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio509749_track_types; }
    @Override protected int getRowLayoutResId() { return R.layout.audio_list_row_audio509749; }
    /**
     * The folder, playlist file and cache file all carry the Audio509749 prefix, so they differ
     * from the other pages' names; Audio509696, for example, uses Audio509696/playlist_0.
     */
    @Override protected String getPlaylistFolder() { return "Audio509749/playlist_3"; }
    @Override protected String getPlaylistFileName() { return "Audio509749_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio509749_cache.dat"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio509749_PlaylistManager.class; }
    @Override protected String getActionPrefix() { return Audio509749_PlaylistManager.getActionPrefix(); }
    /**
     * The three state checks are given this page, while the current playlist is read and written
     * without one, so it is held by the manager class rather than by this instance.
     */
    @Override protected boolean isLoadingOrExpanding() { return Audio509749_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isExpanding() { return Audio509749_PlaylistManager.isExpanding(this); }
    @Override protected boolean isSavingOrExpanding() { return Audio509749_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readStatusPreference() { return Audio509749_PlaylistManager.readStatusPreference(this); }
    @Override protected Playlist getCurrentPlaylist() { return Audio509749_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setCurrentPlaylist(Playlist playlist) { Audio509749_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected Intent createLoadIntent(String filename) { return Audio509749_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Each factory call makes a new helper for this page, and all but the no-track runnable are
     * also bound to the given item.
     */
    @Override protected ShoutcastStatusTask.StatusListener newStatusListener(AudioItem item) { return new Audio509749_StatusListener(this, item); }
    @Override protected TrackInfoCallback newDetailsCallback(AudioItem item) { return new Audio509749_DetailsCallback(this, item); }
    @Override protected Runnable newAssetFailedRunnable(AudioItem item) { return new Audio509749_AssetFailedRunnable(this, item); }
    @Override protected Runnable newNoTrackRunnable() { return new Audio509749_NoTrackRunnable(this); }
}
