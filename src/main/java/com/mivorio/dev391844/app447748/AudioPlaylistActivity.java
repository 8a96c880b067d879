package com.mivorio.dev391844.app447748;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the audio screens Audio57489, Audio57491 and Audio414863: a playlist's tracks in a list,
 * a tapped row played through AudioService, and each row's track info in its context menu. A
 * playlist whose arrays hold a podcast feed is loaded, and expanded when no fresh copy is saved, by
 * the screen's playlist manager; any other is built straight from the arrays. A screen names its
 * resources and its playlist manager, keeps the track info in fields of the names its helpers use,
 * and creates those helpers.
 */
public abstract class AudioPlaylistActivity extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // A playlist manager's action and broadcast names are its prefix followed by these.
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "broadcast.ERROR";
    // The playlist managers share their extra names.
    private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindRequested;

    private RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    protected SeekBar seekBar;
    private TextView trackTitleView;
    protected TextView currentTimeView;
    protected TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean textBlinkVisible = true;

    boolean showingTrackInfo;
    volatile String lastBadStreamUrl;
    View trackInfoView;
    InfoTask trackInfoTask;

    /** The screen's title. */
    protected abstract int getTitleRes();

    /** The layout of a list row. */
    protected abstract int getRowLayoutRes();

    /** The playlist's four parallel arrays: files, titles, descriptions and track types. */
    protected abstract int getTrackFilesRes();

    protected abstract int getTrackTitlesRes();

    protected abstract int getTrackDescriptionsRes();

    protected abstract int getTrackTypesRes();

    /** The path that tells this playlist apart from the others. */
    protected abstract String getPlaylistPath();

    /** The file the playlist manager saves the expanded playlist in and loads it from. */
    protected abstract String getPlaylistFile();

    /** The playlist manager service, for a playlist whose arrays hold a podcast feed. */
    protected abstract Class<?> getPlaylistManagerClass();

    /** What the playlist manager's action and broadcast names start with. */
    protected abstract String getPlaylistManagerPrefix();

    /** The playlist the manager holds in its static field: the one it loaded or expanded. */
    protected abstract Playlist getManagerPlaylist();

    /** Hands the manager the playlist it is to expand, through its static field. */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** True while the playlist manager expands the playlist. */
    protected abstract boolean isPlaylistExpanding();

    /** The row whose track info dialog 3 waits for. */
    AudioItem pendingItem;

    /**
     * The track info that dialog 2 shows: title, artist, album, year, shoutcast status and
     * description, in this order. The screen keeps them in fields of the names its helpers set.
     */
    protected abstract String[] getTrackInfo();

    protected abstract void setTrackInfo(String title, String artist, String album, String year,
            String shoutcast, String description);

    // The screen's own helpers for dialog 3, which know its field and method names.

    /** Removes dialog 3 and says the track info could not be fetched. */
    protected abstract Runnable createTrackInfoErrorRunnable();

    /** Takes a live stream's status page: shows it through showTrackInfo, or keeps a bad page. */
    protected abstract MetadataTask.ItemCallback createMetadataCallback(AudioItem item);

    /** Takes a file's tags and shows them in dialog 2. */
    protected abstract InfoCallback createInfoCallback(AudioItem item);

    /** Shows dialog 2 with only the item's title and description. */
    protected abstract Runnable createShowTrackInfoRunnable(AudioItem item);

    /**
     * True when the menu offers the refresh item for a playlist that holds a podcast feed.
     * Without it the requests to spin the item have nothing to show.
     */
    protected boolean hasRefreshItem() {
        return true;
    }

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // A service already holding this playlist keeps its instance, so the rows and the
            // service share one current track.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0 && playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshList();
                }
            }
            updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /** Keeps the controls in step with the service while it plays this playlist. */
    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingCurrentPlaylist())
                return;

            String action = intent.getAction();
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null)
                    trackTitleView.setText(message);
            }
            else
                updatePlaybackUi();
        }
    }

    /** Takes the playlist the manager loaded or expanded; a playlist that was not loaded is expanded. */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getPlaylistManagerPrefix();
            if ((prefix + PLAYLIST_LOADED).equals(action)
                    || (prefix + PLAYLIST_EXPANDED).equals(action)) {
                // The manager hands the playlist over through a static field.
                Playlist loaded = getManagerPlaylist();
                if (loaded != null)
                    applyLoadedPlaylist(loaded);
                if ((prefix + PLAYLIST_EXPANDED).equals(action))
                    stopRefreshAnimation();
            }
            else if ((prefix + PLAYLIST_NOT_LOADED).equals(action)) {
                expandPlaylist();
            }
            else if ((prefix + PLAYLIST_ERROR).equals(action)) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status))
                    stopRefreshAnimation();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
            findViewById(id).setOnClickListener(this);
        // These screens offer no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        tintControls();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            setTrackInfo(savedInstanceState.getString("TrackInfoTitle"),
                    savedInstanceState.getString("TrackInfoArtist"),
                    savedInstanceState.getString("TrackInfoAlbum"),
                    savedInstanceState.getString("TrackInfoYear"),
                    savedInstanceState.getString("TrackInfoShoutcast"),
                    savedInstanceState.getString("TrackInfoDescription"));
        }

        playlistExpandable = Playlist.isExpandable(this, getTrackTypesRes(), getTrackFilesRes());
        if (playlistExpandable) {
            // The list arrives through PlaylistManagerReceiver, registered in onStart.
            loadPlaylist();
            if (isPlaylistExpanding())
                startRefreshAnimation();
        }
        else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = getPlaylistPath();
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, getTrackFilesRes(),
                    getTrackTitlesRes(), getTrackDescriptionsRes(), getTrackTypesRes());
            resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            resourceBuilder.className = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Tints the controls with the text colour of the toolbar theme, which suits their background. */
    private void tintControls() {
        int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes == 0)
            return;
        int color = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeRes));
        for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next })
            ((ImageButton) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        trackTitleView.setTextColor(color);
        currentTimeView.setTextColor(color);
        totalTimeView.setTextColor(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void loadPlaylist() {
        // Without a max age the manager treats a saved playlist older than a day as stale.
        Intent intent = new Intent(getPlaylistManagerPrefix() + ACTION_LOAD, null, this, getPlaylistManagerClass());
        intent.putExtra(EXTRA_FILENAME, getPlaylistFile());
        startService(intent);
    }

    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = getPlaylistPath();
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.className = getClass().getName();
        // The manager expands the playlist it holds in its static field.
        setManagerPlaylist(builder.build());

        Intent intent = new Intent(getPlaylistManagerPrefix() + ACTION_EXPAND, null, getApplicationContext(), getPlaylistManagerClass());
        intent.putExtra(EXTRA_FILES_RES_ID, getTrackFilesRes());
        intent.putExtra(EXTRA_TITLES_RES_ID, getTrackTitlesRes());
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, getTrackDescriptionsRes());
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, getTrackTypesRes());
        intent.putExtra(EXTRA_FILENAME, getPlaylistFile());
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows a newly loaded playlist. When the service plays the same playlist, it takes the new
     * list too, still on the track it plays.
     */
    private void applyLoadedPlaylist(Playlist newList) {
        if (audioService != null && newList.isSameAs(audioService.getPlaylist())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
                newList.setCurrentIndex(newList.indexOfUri(current.uri));
            newList.playerState = audioService.getState();
            audioService.setPlaylist(newList);
        }
        playlist = newList;
        refreshList();
        updatePlaybackUi();
    }

    /** Puts the playlist into the list, or redraws its rows. */
    void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutRes()));
        else
            adapter.setPlaylist(playlist);
    }

    /**
     * Spins the refresh item. Before the menu exists, the request is remembered and
     * onCreateOptionsMenu starts the spinner.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            refreshMenuItem.expandActionView();
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
    }

    protected boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Shows the service's track, times and state, or the idle controls when it plays nothing of this list. */
    private void updatePlaybackUi() {
        seekBar.removeCallbacks(progressUpdater);
        boolean active = isPlayingCurrentPlaylist() && !audioService.isStopped();
        if (active) {
            trackTitleView.setText(audioService.getNowPlayingText());
            int duration = audioService.getDuration();
            seekBar.setEnabled(duration > 0);
            seekBar.setMax(Math.max(duration, 0));
        }
        else {
            trackTitleView.setText(R.string.no_track);
            seekBar.setEnabled(false);
        }
        showPlayTimes(active);
        if (active && audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        boolean showPause = active && !audioService.isPaused();
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Shows the play position and the duration of the service's track, the time blinking while
     * paused; zeros when the service is not active on this list.
     */
    protected void showPlayTimes(boolean active) {
        if (active) {
            setPlayTime();
            totalTimeView.setText(TimeFormatter.format(audioService.getDuration()));
            if (audioService.isPaused())
                blinker.start();
            else
                stopBlinking();
        }
        else {
            seekBar.setProgress(0);
            currentTimeView.setText(TimeFormatter.format(0));
            totalTimeView.setText(TimeFormatter.format(0));
            stopBlinking();
        }
    }

    /** Shows a play position the service broadcast, on the seek bar and as the time. */
    protected void showPosition(int position) {
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormatter.format(position));
    }

    /** Shows the service's play position on the seek bar and as the time. */
    void setPlayTime() {
        int position = isPlayingCurrentPlaylist() ? audioService.getCurrentPosition() : 0;
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(TimeFormatter.format(position));
    }

    /** Moves the seek bar and the time along once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingCurrentPlaylist() && audioService.isPlaying()) {
                setPlayTime();
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    // Toggles the current time text to make it blink while paused
    protected final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            textBlinkVisible = !textBlinkVisible;
            currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        }
    });

    /** Ends the paused blink and leaves the time shown. */
    void stopBlinking() {
        blinker.stop();
        textBlinkVisible = true;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Plays a row: the service takes this playlist and plays the item at the index. */
    private void playTrackAt(int index) {
        if (audioService == null || playlist == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        startService(playIntent);
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0)
            playTrackAt(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null)
                playTrackAt(playlist.getCurrentIndex());
        }
        else if (audioService == null)
            return;
        else if (id == R.id.pause)
            sendToService(audioService.getPauseAction());
        else if (id == R.id.stop)
            sendToService(audioService.getStopAction());
        else if (id == R.id.prev || id == R.id.next) {
            // The service steps when it holds this list; otherwise only the list's own selection moves.
            if (isPlayingCurrentPlaylist())
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                refreshList();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.mivorio.dev391844.app447748.audio.action.START", null, this, AudioService.class);
            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            String prefix = getPlaylistManagerPrefix();
            IntentFilter filter = new IntentFilter(prefix + PLAYLIST_LOADED);
            filter.addAction(prefix + PLAYLIST_NOT_LOADED);
            filter.addAction(prefix + PLAYLIST_EXPANDED);
            filter.addAction(prefix + PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound || serviceBindRequested) {
            // Unbinding does not call onServiceDisconnected, so the flags are reset here.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        seekBar.removeCallbacks(progressUpdater);
        blinker.stop();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        String[] trackInfo = getTrackInfo();
        outState.putString("TrackInfoTitle", trackInfo[0]);
        outState.putString("TrackInfoArtist", trackInfo[1]);
        outState.putString("TrackInfoAlbum", trackInfo[2]);
        outState.putString("TrackInfoYear", trackInfo[3]);
        outState.putString("TrackInfoShoutcast", trackInfo[4]);
        outState.putString("TrackInfoDescription", trackInfo[5]);
    }

    /** The refresh item of the audio menu, for an expandable playlist only. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlistExpandable && hasRefreshItem()) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            for (int i = menu.size() - 1; i >= 0; i--) {
                int id = menu.getItem(i).getItemId();
                if (id != R.id.refresh)
                    menu.removeItem(id);
            }
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
            refreshMenuItem = null;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        if (audioItem == null)
            return;
        // Group 6 is track info; the item id carries the row, as onContextItemSelected expects.
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // Dialog 3 waits while onPrepareDialog fetches the info for the pending item.
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null, false);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingItem = null;
                        removeDialog(3);
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo)
            refreshTrackInfo();
        else if (id == 3) {
            // Live streams read their server's status page; assets and remote files their tags.
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(createTrackInfoErrorRunnable());
            }
            else if (item.type.isLiveStream()) {
                // A stream whose status page came back unparsable is not asked again.
                if (item.uri != null && !item.uri.equals(lastBadStreamUrl)) {
                    MetadataTask task = new MetadataTask(createMetadataCallback(item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                    showTrackInfo(item, TrackMetadata.empty());
            }
            else {
                InfoCallback callback = createInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                            fileName = folder + "/" + fileName;
                        task.execute(getAssets().openFd(fileName));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        handler.post(createShowTrackInfoRunnable(item));
                    }
                }
                else {
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Puts the track info fields into dialog 2, scrolled to the top; an empty field hides its
     * heading, rule and text. Before the dialog exists, onPrepareDialog does this.
     */
    void refreshTrackInfo() {
        if (trackInfoView == null)
            return;
        String[] trackInfo = getTrackInfo();
        String title = trackInfo[0];
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        fillTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfo[1]);
        fillTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfo[2]);
        fillTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfo[3]);
        fillTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfo[4]);
        fillTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfo[5]);
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void fillTrackInfoField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Shows dialog 2 with a live stream's status: the song under the item's title, and the
     * listener figures. Posted, because the metadata task may call from its own thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String title = item.title;
                String shoutcastText = "";
                // The shared empty instance, like null, means no status arrived.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0)
                        title = item.title + separator + separator + metadata.getSongTitle();
                    shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                setTrackInfo(title, "", "", "", shoutcastText, item.description);
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }
}
