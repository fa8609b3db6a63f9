/*
 * Gives Audio521217 the per-page values it reads through overridable methods, so the shared page
 * code serves this page. These are the title string, the track files, titles, descriptions and
 * types arrays, and the row layout. Names for the playlist folder, playlist file and cache file
 * are also provided. Playlist state calls go to Audio521214_PlaylistManager's static methods, and
 * factories create the helpers that apply lookup results. The class has no fields.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;

/**
 * Page Audio521214: page Audio521217 with its own title, tracks, row layout, playlist files,
 * playlist manager and lookup helpers.
 */
public class Audio521214 extends Audio521217
{
    @Override protected int getTitleResId() { return R.string.Audio521214_activity_title; }
    @Override protected int getTrackFilesResId() { return R.array.Audio521214_track_files; }
    @Override protected int getTrackTitlesResId() { return R.array.Audio521214_track_titles; }
    @Override protected int getTrackDescriptionsResId() { return R.array.Audio521214_track_descriptions; }
    @Override protected int getTrackTypesResId() { return R.array.Audio521214_track_types; }
    @Override protected int getRowLayoutResId() { return R.layout.audio_list_row_audio521214; }
    /**
     * Each storage name carries the Audio521214 prefix, so it never matches another page's names;
     * Audio521211, for example, uses Audio521211/playlist_5.
     */
    @Override protected String getPlaylistFolder() { return "Audio521214/playlist_6"; }
    @Override protected String getPlaylistFileName() { return "Audio521214_playlist.json"; }
    @Override protected String getCacheFileName() { return "Audio521214_cache.dat"; }
    @Override protected Class<?> getPlaylistManagerClass() { return Audio521214_PlaylistManager.class; }
    @Override protected String getActionPrefix() { return Audio521214_PlaylistManager.getActionPrefix(); }
    /**
     * The state checks receive this page, but the current playlist is read and set without one, so
     * it is kept by the manager class rather than by this instance.
     */
    @Override protected boolean isLoadingOrExpanding() { return Audio521214_PlaylistManager.isLoadingOrExpanding(this); }
    @Override protected boolean isExpanding() { return Audio521214_PlaylistManager.isExpanding(this); }
    @Override protected boolean isSavingOrExpanding() { return Audio521214_PlaylistManager.isSavingOrExpanding(this); }
    @Override protected PlaylistStatus readStatusPreference() { return Audio521214_PlaylistManager.readStatusPreference(this); }
    @Override protected Playlist getCurrentPlaylist() { return Audio521214_PlaylistManager.getCurrentPlaylist(); }
    @Override protected void setCurrentPlaylist(Playlist playlist) { Audio521214_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override protected Intent createLoadIntent(String filename) { return Audio521214_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Every factory call builds a new helper bound to this page, and all but the no-track runnable
     * also bind the given item.
     */
    @Override protected ShoutcastStatusTask.StatusListener newStatusListener(AudioItem item) { return new Audio521214_StatusListener(this, item); }
    @Override protected TrackInfoCallback newDetailsCallback(AudioItem item) { return new Audio521214_DetailsCallback(this, item); }
    @Override protected Runnable newAssetFailedRunnable(AudioItem item) { return new Audio521214_AssetFailedRunnable(this, item); }
    @Override protected Runnable newNoTrackRunnable() { return new Audio521214_NoTrackRunnable(this); }
}
