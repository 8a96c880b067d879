/*
 * Configures the shared playlist screen for list 57491 by returning its resource ids, storage
 * names, manager hooks and four helper factories. The six track fields are written directly by the
 * Audio57491_* helpers, and getTrackInfo and setTrackInfo expose them in one fixed order. Unlike
 * sibling screens it has no wrapper methods, so its helpers call stopBlinking,
 * startRefreshAnimation and refreshList themselves.
 */
package com.mivorio.dev391844.app447748;

/**
 * The audio screen of playlist 57491 (see AudioPlaylistActivity). A playlist whose arrays hold a
 * podcast feed is loaded, and expanded when no fresh copy is saved, by Audio57491_PlaylistManager;
 * any other is built straight from the arrays.
 */
public class Audio57491 extends AudioPlaylistActivity {
    private static final String PLAYLIST_PATH = "Audio57491/playlist_447748_391844_57491";
    private static final String PLAYLIST_FILE = "Audio57491_playlist.json";

    // The track info of dialog 2, set by the Audio57491_* helpers, and the row it is
    // fetched for.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    @Override
    protected int getTitleRes() {
        return R.string.Audio57491_activity_title;
    }

    @Override
    protected int getRowLayoutRes() {
        return R.layout.audio_list_row_audio57491;
    }

    @Override
    protected int getTrackFilesRes() {
        return R.array.Audio57491_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio57491_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio57491_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio57491_track_types;
    }

    @Override
    protected String getPlaylistPath() {
        return PLAYLIST_PATH;
    }

    @Override
    protected String getPlaylistFile() {
        return PLAYLIST_FILE;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio57491_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        // The prefix comes from the manager itself, so the manager's actions and broadcasts and
        // this screen use one source.
        return Audio57491_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio57491_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio57491_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        // Only the EXPANDING status counts; every other value that readStatus returns reads as
        // false.
        return Audio57491_PlaylistManager.readStatus(this) == PlaylistStatus.EXPANDING;
    }

    @Override
    protected String[] getTrackInfo() {
        // The order is title, artist, album, year, shoutcast, description, the same as
        // setTrackInfo's parameters, so both must change together.
        return new String[] { trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription };
    }

    @Override
    protected void setTrackInfo(String title, String artist, String album, String year,
            String shoutcast, String description) {
        // Every field is overwritten with the argument as given, nulls included.
        trackTitle = title;
        trackArtist = artist;
        trackAlbum = album;
        trackYear = year;
        trackShoutcast = shoutcast;
        trackDescription = description;
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable() {
        // Each factory returns a fresh helper bound to this screen and, where given, the item. The
        // helpers write the track fields by name, so renaming a field means editing them too.
        return new Audio57491_TrackInfoErrorRunnable(this);
    }

    @Override
    protected MetadataTask.ItemCallback createMetadataCallback(AudioItem item) {
        return new Audio57491_MetadataCallback(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audio57491_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audio57491_ItemInfoRunnable(this, item);
    }
}
