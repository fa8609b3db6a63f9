/*
 * Answers the template methods of Audio521217 for this page. Resource ids choose the title, the
 * track files, titles, descriptions and types, and the row layout. Three names place the playlist
 * and the cache. Playlist state calls are passed to the static methods of
 * Audio521211_PlaylistManager, and four factories create the helpers that apply lookup results to
 * this page. The class keeps no state of its own.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;

/**
 * Page Audio521211: page Audio521217 with its own title, tracks, row layout, playlist files,
 * playlist manager and lookup helpers.
 */
public class Audio521211 extends Audio521217
{
    @Override protected int getTitleResId() { return R.string.Audio521211_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio521211_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio521211_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio521211_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio521211_track_types; }
    @Override protected int getRowLayoutResId() { return R.layout.audio_list_row_audio521211; }
    /**
     * Every storage name carries the Audio521211 prefix, so none of them matches another page's;
     * Audio521214, for example, uses Audio521214/playlist_6.
     */
    @Override protected String getPlaylistFolder() { return "Audio521211/playlist_5"; }
    @Override protected String getPlaylistFileName() { return "Audio521211_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio521211_cache.dat"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio521211_PlaylistManager.class; }
    @Override protected String getActionPrefix() { return Audio521211_PlaylistManager.getActionPrefix(); }
    /**
     * These checks pass this page to the manager, but the current playlist is got and set without
     * a page, so it lives in the manager class and not in this instance.
     */
    @Override protected boolean isLoadingOrExpanding() { return Audio521211_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isExpanding() { return Audio521211_PlaylistManager.isExpanding(this); }
    @Override protected boolean isSavingOrExpanding() { return Audio521211_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readStatusPreference() { return Audio521211_PlaylistManager.readStatusPreference(this); }
    @Override protected Playlist getCurrentPlaylist() { return Audio521211_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setCurrentPlaylist(Playlist playlist) { Audio521211_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected Intent createLoadIntent(String filename) { return Audio521211_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Each call returns a new helper for this page, and all but the no-track runnable are also
     * tied to the given item.
     */
    @Override protected ShoutcastStatusTask.StatusListener newStatusListener(AudioItem item) { return new Audio521211_StatusListener(this, item); }
    @Override protected TrackInfoCallback newDetailsCallback(AudioItem item) { return new Audio521211_DetailsCallback(this, item); }
    @Override protected Runnable newAssetFailedRunnable(AudioItem item) { return new Audio521211_AssetFailedRunnable(this, item); }
    @Override protected Runnable newNoTrackRunnable() { return new Audio521211_NoTrackRunnable(this); }
}
