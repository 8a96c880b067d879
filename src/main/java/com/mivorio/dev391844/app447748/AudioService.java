package com.mivorio.dev391844.app447748;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current item of the playlist it is given through a MediaPlayer. The screens bind to it
 * for its state and start it with the play, pause, stop, next and previous actions; it reports
 * back through local broadcasts. Assets are read from the playlist folder, other items are played
 * from their URI (remote files and live streams by URL).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PREFIX = "com.mivorio.dev391844.app447748.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    static final String EXTRA_PREFIX = "com.mivorio.dev391844.app447748.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_PREFIX = "com.mivorio.dev391844.app447748.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Automatic re-prepares of a failing item before ERROR is sent. */
    static final int MAX_RETRIES = 2;
    static final long RETRY_DELAY_MILLIS = 2000L;

    /** The live instance, for the playlist managers' hooks; set in onCreate, cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Automatic re-prepares made for the current item; callers reset it to 0 before a command. */
    public int retryCount;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;

    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A cache-autoplay PLAY waiting for its playlist to load. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private BroadcastReceiver pendingLoadReceiver;

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            openPlayer();
        }
    };

    /**
     * Called by the playlist managers on their worker thread after a playlist file loads. If a PLAY
     * waits for that playlist, the service takes it and plays the waiting index.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.playLoadedPlaylist(playlist);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. The
     * screens hand the expanded list over themselves, so nothing is needed here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacks(retryRunnable);
        clearPendingLoad();
        releasePlayer();
        super.onDestroy();
    }

    /** Binding plays nothing, whatever the intent's action. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingLoad();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startItem(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startItem(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist current = playlist;
        if (playlistId == null || current != null && playlistId.equals(current.id)) {
            play(index);
            return;
        }
        // A cache-autoplay PLAY for a playlist this service does not hold: load it, play later.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null && !title.isEmpty()) {
            nowPlayingText = title;
        }
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // The manager reports a failed load with one of these; the waiting PLAY is then dropped.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPendingLoad();
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingLoad();
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingIndex;
        clearPendingLoad();
        setPlaylist(loaded);
        play(index);
    }

    private void clearPendingLoad() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /**
     * Plays the given index of the playlist; an invalid index falls back to the current index, then
     * to 0. Paused on that item, it resumes; already playing or preparing it, it carries on.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        if (!list.isValidIndex(index)) {
            return;
        }
        if (state != PlaybackState.Stopped && player != null && AudioItem.areSame(list.getItem(index), currentItem)) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startItem(index);
    }

    /** Loads item index of the playlist and plays it once prepared. */
    private void startItem(int index) {
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) {
            stop();
            return;
        }
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        currentItem = item;
        streaming = item.isRemote();
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        retryCount = 0;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        openPlayer();
    }

    /** Creates a player for the current item and prepares it asynchronously. */
    private void openPlayer() {
        AudioItem item = currentItem;
        releasePlayer();
        if (item == null) {
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                Playlist list = playlist;
                String folder = list != null ? list.folder : null;
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            onFailure();
        }
    }

    /** Retries the current item after a delay, or gives up with ERROR once the retries are used. */
    private void onFailure() {
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            if (state == PlaybackState.Playing) {
                setState(PlaybackState.Preparing);
            }
            handler.postDelayed(retryRunnable, RETRY_DELAY_MILLIS);
            return;
        }
        AudioItem item = currentItem;
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, name)));
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
    }

    private void stop() {
        handler.removeCallbacks(retryRunnable);
        releasePlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Track end: ONE_TRACK replays the item; otherwise the playlist steps to the next item in its
     * play order (which follows a shuffle), wrapping at the end only for ALL_TRACKS. With OFF the
     * service stops after the last item.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        if (mediaPlayer != player || list == null) {
            stop();
            return;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        int index = list.getCurrentIndex();
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            if (mode != Playlist.RepeatMode.ALL_TRACKS && list.getCurrentIndex() == index) {
                stop();
                return;
            }
            index = list.getCurrentIndex();
        }
        startItem(index);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            onFailure();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && prepared) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the current item is loaded, so duration, position and text are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current item plays from the network. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Duration in ms, or -1 when unknown (nothing loaded, or a live stream). */
    public int getDuration() {
        AudioItem item = currentItem;
        if (!prepared || player == null || item == null || item.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    /** Position in ms, or -1 when nothing is loaded. */
    public int getCurrentPosition() {
        if (!prepared || player == null) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /** Seeks the loaded item; POSITION_CHANGED follows once the seek completes. */
    public void seekTo(int position) {
        if (prepared && player != null) {
            player.seekTo(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist without touching playback; PLAY intents index into this list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist list = playlist;
        if (list != null && list.order != null) {
            return list.order;
        }
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
