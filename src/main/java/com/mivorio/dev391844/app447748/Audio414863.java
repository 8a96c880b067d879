package com.mivorio.dev391844.app447748;

/**
 * The audio screen of playlist 414863 (see AudioPlaylistActivity). A playlist whose arrays hold a
 * podcast feed is loaded, and expanded when no fresh copy is saved, by Audio414863_PlaylistManager;
 * any other is built straight from the arrays.
 */
public class Audio414863 extends AudioPlaylistActivity {
    private static final String PLAYLIST_PATH = "Audio414863/playlist_447748_391844_414863";
    private static final String PLAYLIST_FILE = "Audio414863_playlist.json";

    // The track info of dialog 2, set by the Audio414863_* helpers, and the row it is
    // fetched for.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected int getTitleRes() {
        return R.string.Audio414863_activity_title;
    }

    @Override
    protected int getRowLayoutRes() {
        return R.layout.audio_list_row_audio414863;
    }

    @Override
    protected int getTrackFilesRes() {
        return R.array.Audio414863_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio414863_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio414863_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio414863_track_types;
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
        return Audio414863_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio414863_PlaylistManager.getPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio414863_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio414863_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio414863_PlaylistManager.isExpanding(this);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription };
    }

    @Override
    protected void setTrackInfo(String title, String artist, String album, String year,
            String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable() {
        return new Audio414863_TrackInfoErrorRunnable(this);
    }

    @Override
    protected MetadataTask.ItemCallback createMetadataCallback(AudioItem item) {
        return new Audio414863_MetadataCallback(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new Audio414863_TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new Audio414863_ItemInfoRunnable(this, item);
    }

    /** Spins the refresh item; the helpers call it by this name. */
    void updateRefreshItem() {
        startRefreshAnimation();
    }

    /** Ends the paused blink of the time and leaves it shown; the helpers call it by this name. */
    void stopTextBlink() {
        stopBlinking();
    }
}
