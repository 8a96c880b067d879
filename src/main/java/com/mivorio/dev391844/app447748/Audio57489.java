package com.mivorio.dev391844.app447748;

/**
 * The audio screen of playlist 57489 (see AudioPlaylistActivity). A playlist whose arrays hold a
 * podcast feed is loaded, and expanded when no fresh copy is saved, by Audio57489_PlaylistManager;
 * any other is built straight from the arrays. Unlike the other screens it offers no refresh item,
 * and its times come from the service whenever the service holds this playlist.
 */
public class Audio57489 extends AudioPlaylistActivity {
    private static final String PLAYLIST_PATH = "Audio57489/playlist_447748_391844_57489";
    private static final String PLAYLIST_FILE = "Audio57489_playlist.json";
    // Audio57489_PlaylistManager's action and broadcast names start with this.
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev391844.app447748.Audio57489.PlaylistManager.";

    // The track info of dialog 2, set by the helpers TrackInfoCallback and ShowTrackInfoRunnable,
    // and the row it is fetched for.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected int getTitleRes() {
        return R.string.Audio57489_activity_title;
    }

    @Override
    protected int getRowLayoutRes() {
        return R.layout.audio_list_row_audio57489;
    }

    @Override
    protected int getTrackFilesRes() {
        return R.array.Audio57489_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio57489_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio57489_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio57489_track_types;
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
        return Audio57489_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio57489_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio57489_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio57489_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean hasRefreshItem() {
        return false;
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
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    protected MetadataTask.ItemCallback createMetadataCallback(AudioItem item) {
        return new TrackMetadataCallback(this, item);
    }

    @Override
    protected InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createShowTrackInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    /**
     * The position and the duration show whenever the service holds this list, also once it has
     * stopped; the time blinks while paused.
     */
    @Override
    protected void showPlayTimes(boolean active) {
        setPlayTime();
        switchToDurationInfo();
        if (active && audioService.isPaused())
            blinker.start();
    }

    /** The time shows the seek bar's position, which the bar keeps within its range. */
    @Override
    protected void showPosition(int position) {
        seekBar.setProgress(position);
        showSeekTime();
    }

    /**
     * Ends the paused blink: the time shows steadily, with the duration of the service's track
     * beside it (0:00 for a live stream or when it plays nothing of this list).
     */
    void switchToDurationInfo() {
        stopBlinking();
        totalTimeView.setText(TimeFormatter.format(isPlayingCurrentPlaylist() ? audioService.getDuration() : 0));
    }

    /** Shows the seek bar's position as the time, as it is dragged or after a seek. */
    void showSeekTime() {
        currentTimeView.setText(TimeFormatter.format(seekBar.getProgress()));
    }
}
