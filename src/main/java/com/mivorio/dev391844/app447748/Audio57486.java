package com.mivorio.dev391844.app447748;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio57486
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * permission prompts and the system settings screen; -1 means nothing pending, and every
     * outcome of those prompts resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 is a sentinel meaning not chosen yet; onCreate replaces it with AppResources.getAppNameResId, and
     * the share fallback passes it to AppResources.getText.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared against the no_track string to decide whether the title
     * may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees it
     * and replays showRefreshAction once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is true only for expandable playlists
     * and is restored from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause; no other code reads
     * it.
     */
    private boolean retaining;
    private boolean playlistExpandable;
    /**
     * Request to start playing track 0 once both the playlist and the service exist. onCreate
     * clears it, and refreshList and onServiceConnected consume it.
     */
    private boolean startPlaybackPending;
    /**
     * Track info dialog content, kept in fields so onSaveInstanceState can store it and onCreate
     * can restore it; onPrepareDialog renders it into the dialog.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo so a recreated activity can run the fetch again, and showTrackInfo clears
     * it when the result arrives.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata query returned null, so onPrepareDialog skips
     * querying it again. It is volatile because the task callback that writes it may run off the
     * main thread.
     */
    volatile String lastBadStreamUrl;
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Tints for active and inactive controls. The initial values only last until
     * applyToolbarColors, which onCreate calls as its last step.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, and serviceStarting marks a bind already in
     * flight. onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches that gate the ringtone, notification, alarm and share entries in the row
     * context menu and their handlers; nothing changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Visibility the current time view takes on the next blink tick: true shows it, false hides
     * it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * While paused, each tick of the Blinker flips the current time view between VISIBLE and
     * INVISIBLE, so its space in the layout stays reserved. blinkVisible starts false, so the
     * first tick hides the time and the second shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                // The time view is found lazily by setCurrentTimeText, so ticks that come before
                // that lookup do nothing.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by refreshList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private PendingTask pendingCacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Ticks the seek bar and current time text from the service position once per second. It
     * reposts itself only while the service reports playing, so after a pause the ticks stop until
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the time text then
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio57486.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio57486.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio57486.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Handles the binds made in onStart and playTrack. On connect it reconciles the activity's
     * playlist with the service's and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the binder's serviceReference; the null checks
            // below allow it to be missing.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            Audio57486.this.refreshPlaybackUi();
            // If the service is already paused on this playlist, the blinking starts at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && Audio57486.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio57486.this.startBlink();
            }
            // If the service holds a non-empty playlist that matches this one, the activity adopts
            // the service's instance, so both share one current index and player state. If the
            // service holds nothing or an empty list, it is given this playlist. A service playing
            // a different playlist is left alone.
            if (Audio57486.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is repointed so the rows draw from the adopted instance rather
                    // than the one built here.
                    if (Audio57486.this.playlist.isSameAs(servicePlaylist)) {
                        Audio57486.this.playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reset retries and turn off auto-resume, the same steps every handover of a
                    // playlist to the service takes.
                    audioService.setPlaylist(Audio57486.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // The autoplay index from the intent wins over the generic start request, and both
                // are cleared so neither runs a second time.
                if (Audio57486.this.autoPlayTrack >= 0) {
                    Audio57486.this.playTrack(Audio57486.this.autoPlayTrack);
                    Audio57486.this.autoPlayTrack = -1;
                    Audio57486.this.startPlaybackPending = false;
                } else if (Audio57486.this.startPlaybackPending) {
                    Audio57486.this.playTrack(0);
                    Audio57486.this.startPlaybackPending = false;
                }
            }
            // Redrawn here because getRepeatMode and getShuffleMode fall back to the service when
            // preferences are missing.
            Audio57486.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null can still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Binding to the audio cache service; on connect it selects and preloads the named cache data
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio57486_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Any queued cache task becomes invalid once the cache service is gone.
            pendingCacheTask = null;
        }
    };

    /**
     * Builds the share text for an item as title (artist, album, year), including only the parts
     * that are present. For example, title Song, no artist, album LP and year 1999 give Song (LP,
     * 1999), and artist Band with year 2001 gives Song (Band, 2001). For remote items the URI is
     * appended after a space. With no title the URI alone is used, and for a null item an empty
     * string is used. The result is always placed into the listening_to string resource.
     */
    private String describeTrack(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items always carry their URI. The space is added only when the title is
                // non-empty, which is always true on this branch.
                nowPlaying = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // No title: fall back to the raw URI, or leave the empty string when the URI is
                // also empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is granted: makes sure
     * WRITE_EXTERNAL_STORAGE is held before startSetRingtone. When the permission is missing, the
     * request code and track are stored, and either a rationale dialog or a direct permission
     * request follows; the answer comes back in onRequestPermissionsResult under the same request
     * code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Anything other than the positive button drops the pending request.
                        switch (which) {
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pendingRequestCode is used here because this listener
                                // runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio57486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so ask directly; onRequestPermissionsResult finishes the work.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: request codes 1, 2 and 3 map to the ringtone, notification and
        // alarm sound types, the values getSoundTypeName accepts. Any other code does nothing.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // The request is complete, so the pending markers are cleared here as well.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age in milliseconds as an extra. The callers pass one day or 0. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.action.LOAD", null, this, Audio57486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57486_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info dialog fields; stream metadata goes into the shoutcast section.
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        // Text for the shoutcast section; it stays empty when there is no metadata, and
        // onPrepareDialog then hides that section.
        String shoutcastText;
        // The check against TrackMetadata.empty() is by reference, so only that exact object
        // counts as no metadata, just like null.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, which is why
            // the separator appears twice.
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;
            // Five lines joined by the platform line separator, with none after the last: online
            // or offline (any status other than 0 means online), current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so the dialog hides those three sections for
        // every track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of a track info fetch. The task and pending item are cleared at once, so a save
     * that happens in between no longer records a fetch in progress. The UI work is then posted to
     * the main handler, since task callbacks deliver the result here.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Removes the progress dialog, fills the fields, resets the scroll to the top because
            // the content is new, and shows dialog 2. onPrepareDialog then renders the fields.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio57486.this.removeDialog(3);
                    Audio57486.this.fillTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio57486.this.showDialog(2);
                    Audio57486.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE keeps the current drawable
     * and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistOrder) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                // Falls through to the shared setColorFilter below with the active color.
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the activity's playlist, and shuffles it for SHUFFLE. It then applies
     * the order to the service's playlist, updates the icon, persists PLAYLIST_MODE and, when
     * given one, shows a message. Menu paths pass a null message, so they show no toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
        if (this.playlist != null) {
            this.playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist may be the very object this.playlist refers to, because
        // onServiceConnected adopts it.
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;
            // The service copy is shuffled only when its order differs from the playlist just
            // shuffled, or when there is no activity playlist; this keeps a shared or already
            // matching list from being shuffled a second time.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistOrder);
        // commit() writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint. The filter set at the end
     * decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the indicator and persists
     * REPEAT_MODE. Like setShuffleMode, it shows a message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener is registered next to both the OK and the Cancel labels, so every
     * caller tells the buttons apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist; in every other case play shows. The hidden button is
     * GONE, so it takes no space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is empty; otherwise checks the disk at the
     * path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from the last stream whose metadata query failed.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUrl);
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. That permission is granted on
     * a system settings screen, not through a runtime prompt, so OK opens that screen for this
     * package under request code 50. onActivityResult checks again and resumes at
     * setSoundWithPermission with the stored values.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user allows this app to modify system
                        // settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app447748"));
                        Audio57486.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. With a service but no service
        // playlist, the new list is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // In the callers this.playlist already refers to newPlaylist. If the service holds
                // a different, non-matching playlist, the method returns without touching the
                // service, so that playback continues.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first as an object
                    // and then by URI. For example, a track playing at index 3 of the old list
                    // whose URI sits at index 5 of the new one makes 5 the current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that fails (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state moves with the list, so rows show the correct playing or paused
                // state right away.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached with a matching or identical list, or when the service had no list at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * A single Toast is reused, so quick messages replace one another instead of queueing. Null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with the short duration; later calls only change its text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no toolbar swatch, so the active color comes from the text color of the
     * toolbar theme; when there is no such theme, activeColor keeps its previous value. The
     * inactive color is the theme's secondary text color derived from the active one. Play, pause,
     * previous, next, title and times get the active tint, and shuffle and repeat the inactive
     * tint.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeRes));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Without a toolbar theme, inactive controls use the same color as active ones.
        this.inactiveColor = this.activeColor;
        int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, themeRes), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of setting a sound, reached once both permissions are held. Checks in order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and
     * telephony present when the type is ringtone. Each failure shows a long toast naming the
     * problem. On success it starts SetRingtoneService with the item, the playlist folder and the
     * sound type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file to install as a sound, so it is refused for every
                    // sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Selects the row in the activity's playlist, then, when the adapter has that row and a
     * service reference exists, hands the playlist over and starts the play action for that index.
     * Without a service reference only the selection moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist, which onCreate ensures before any row can be clicked.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            // The play action and the service class come from the service instance itself, so the
            // intent reaches that same service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            this.titleView = null;
            // The service reference can outlive the binding, because onServiceDisconnected keeps
            // it. In that case the same intent is used to bind again, and onServiceConnected
            // refreshes the UI once connected.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Always returns audio_event; the callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone, notification and alarm sound types to labels. Any other value throws
     * IllegalArgumentException, so callers must map request code 3 to TYPE_ALARM before calling.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * The text is recorded before the view lookup, so it is saved and restored even when the
     * controls are not inflated.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result as JSON. The result arrives as PLAYLIST_EXPANDED, and the refresh action shows
     * progress in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio57486_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio57486/playlist_447748_391844_57486";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.order = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        // The skeleton playlist, with its path, origin, stored modes and owner class, is handed to
        // the manager through a static setter, so it must be set before startService runs.
        Audio57486_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57486_track_files);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57486_track_titles);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57486_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57486_track_types);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57486_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards. It restores the list position from listIndex, then runs at most one pending
     * autoplay or start request.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio57486));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaybackState into this activity's own preferences, separate
        // from the file that getPrefs opens.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending playback can run only once both a playlist and a service exist; otherwise the
        // requests stay for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist, so a paused
                // session of this same playlist is not restarted. For example, autoPlayTrack 2
                // while the service is paused on this list plays nothing, but the request is still
                // cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending: return before startPlaybackPending is touched.
                if (!this.startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, under a fixed name rather than
     * one per activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. The fallbacks to the playlist
     * and then the service are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            // valueOf throws on a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.PlaylistOrder playlistOrder;
        if (sharedPreferences != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            playlistOrder = null;
        }
        if (playlistOrder == null) {
            if (this.playlist != null) {
                return this.playlist.order;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistOrder();
            }
            playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Saves the list position and, when there is a playlist, its player state and current index
     * into this activity's preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0 so scrollToPosition
            // gets a valid index.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that matches this screen's, which is
     * the test that lets service events drive this UI.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission was granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having telephony; phone type PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is kept in progressPending for
     * onCreateOptionsMenu to replay.
     */
    void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * The seek bar is looked up lazily because onStop clears it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The pending flag is cleared either way, so a later menu creation does not replay it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again each time because
     * onStop drops the reference. Without the controls the method does nothing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // No service, or the service is on another playlist: disable seeking, zero both times,
        // show no_track, stop blinking and redraw the rows.
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // Replaces the title only when none is shown yet or it still reads no_track, so text
            // already set by broadcasts stays.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTitleText(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getCurrentPosition();
            String timeText;
            // -1 from the service means it has no position, shown as 0:00.
            if (position != -1) {
                this.seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                this.seekBar.setProgress(0);
                timeText = "0:00";
            }
            this.setCurrentTimeText(timeText);
            int duration = this.audioService.getDuration();
            this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Restarts the once-per-second ticks, which stop by themselves when a pause is seen.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // User drags seek the service only while it plays this playlist, but the time label
        // follows the thumb in every case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (Audio57486.this.isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    Audio57486.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.action.SAVE", null, this, Audio57486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57486_playlist.json");
        Audio57486_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops blinking and forces the time visible, so a stop that comes mid-blink does not leave it
     * hidden. It does nothing until the time view has been found.
     */
    void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the track info helpers once the dialog fields hold new content: the fetch is over,
     * so, as in showTrackInfo, the task and pending item are dropped and the dialog starts at the
     * top.
     */
    void refreshTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio57486.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The row index becomes the item id, so onContextItemSelected can read it
     * back, and the group id picks the action: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. Track info appears only when the row has an item, and ringtone only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio57486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen started by
     * requestSettingsPermission. The result code is ignored and the permission is checked again.
     * When granted and both pending values are set, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop send their actions, and previous and
     * next move through the service when it plays this playlist. Shuffle toggles between the two
     * orders.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            // Play does nothing until the service is connected.
            case R.id.play: {
                if (this.audioService == null) return;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio57486.getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            // When the service is not on this playlist, previous and next only move the selection
            // locally and redraw the rows; nothing starts playing.
            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Toggles on the stored mode rather than on the playlist, so the toggle works even
            // before any playlist exists.
            case R.id.indicator_shuffle: {
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            // This empty case leaves the first switch; every other case has already returned, so
            // only the repeat button reaches the cycle below.
            case R.id.indicator_repeat: 
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (this.getRepeatMode()) {
            default: {
                return;
            }
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: remembers the item and shows progress dialog 3; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 4 come from onCreateItemContextMenu. A disabled feature breaks out of the switch
        // yet still reports the item as handled.
        groups:
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) break;
                // With write settings already allowed, go straight to the storage permission step;
                // otherwise open the settings screen first.
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.requestSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.requestSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.requestSettingsPermission(3, itemId);
                return true;
            }
            // Shares the track's description as plain text. When the text is empty, the app's
            // display name is shared inside the listening_to string instead.
            case 4: {
                if (!this.shareEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.describeTrack(audioItem);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppResources.getText(this, this.appNameResId)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                break;
            }
            // Groups 11 to 19 go through a nested switch. break groups reports the item as handled
            // without logging, while a plain break reaches the shared ending below.
            default: {
                switch (groupId) {
                    // Download and then play: only cacheable items that are not live streams
                    // qualify. The play intent for this track is wrapped in a PendingIntent and
                    // handed to the cache service as the action to take when the download
                    // completes.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from IdGenerator.next(),
                                // since extras alone do not make two otherwise equal
                                // PendingIntents distinct.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev391844.app447748.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_MANAGER_PREFIX", Audio57486_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio57486_PlaylistManager.createLoadIntent(this, "Audio57486_playlist.json");
                                // The manager's load intent for this playlist's JSON file goes
                                // along as a second PendingIntent extra.
                                playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the URI, the autoplay flag and the play PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Queues a download without autoplay, under the same eligibility rules as
                    // group 11.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Both groups play the row through playTrack.
                    case 14: 
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; otherwise the item is handled silently.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    // Restart from the beginning: for the current track of this playlist the
                    // service seeks to 0 and the stored cache progress is reset. For any other row
                    // only the stored progress is reset, and only if the cache service is bound.
                    // The rows are redrawn when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                // Reached only by plain breaks, the download paths of group 11 and groups 14 and
                // 15; the calls' results are discarded.
                Audio57486.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        // Items from groups 1 to 4 that were not already handled end here and are still reported
        // as handled.
        return true;
    }

    /**
     * Wires the controls, restores the dialog state and gets a playlist. An expandable playlist is
     * loaded through the manager service; otherwise one is built straight from the resource arrays
     * and shown. If the manager is already busy, as when the activity is recreated mid-load, no
     * new request is made and the result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio57486_activity_title);
        // The music controls layout is inflated into the stub; if nothing results, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Replaces the -1 sentinel only once, for the share fallback text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppResources.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the track info dialog was showing or a track info
        // fetch was in progress at save time; it changes the load request below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing, because progress dialog 3 will show again and
            // restart it.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // The autoplay request is read here but runs only once both a playlist and a service
        // exist.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Start-on-load is turned off for every launch; only the autoplay index can start playback
        // from here.
        this.startPlaybackPending = false;
        // No load or expansion in progress: decide here whether the playlist needs the manager at
        // all.
        if (!Audio57486_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57486_track_types, R.array.Audio57486_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A normal launch allows a saved playlist up to one day old; a relaunch with the
                // info dialog involved passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio57486/playlist_447748_391844_57486";
                // A non-expandable playlist is built from the four parallel resource arrays, using
                // the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio57486_track_files, R.array.Audio57486_track_titles, R.array.Audio57486_track_descriptions, R.array.Audio57486_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.order = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after a recreate the saved flags
            // already hold it.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio57486_track_types, R.array.Audio57486_track_files);
            }
            if (Audio57486_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys control the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Runs last, after the controls are inflated, so the tints reach them; -1 asks for the
        // theme colors.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown while info
     * loads. Both OK and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated once per dialog instance; onPrepareDialog fills it on every showing.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next showDialog builds it fresh and onPrepareDialog starts a new fetch.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Nothing is cleaned up when no task is stored, as after an asset fetch
                        // that failed to open.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio57486.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps share as an always-shown action with an icon, or removes it. The refresh item is
     * kept only for expandable playlists, and a progress request that came before the menu existed
     * is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only shareVisible decides whether the share action appears; shareEnabled gates only the
        // row menu entry.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while refresh applies, so showRefreshAction and
        // hideRefreshAction find nothing otherwise.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch and drops the service reference; onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow items. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the new list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio57486.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Builds the share text. It prefers the service's now-playing text while the service
            // is prepared, skipping the no_track placeholder, and appends the URI of a remote
            // current item. Otherwise it describes the playlist's current item, and with nothing
            // at all it shares the app's display name.
            case R.id.share: {
                String text = "";
                // This branch runs even when the service is on another playlist, so the shared
                // text can describe that playlist's track.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppResources.getText(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The mode is applied, but the item still reports unhandled, so the superclass sees it
            // too.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    /**
     * Dialog 2: each section, made of heading, rule and text, is shown when its string is
     * non-empty and set to GONE otherwise. Dialog 3: starts the fetch that suits the pending item,
     * or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while the dialog is marked as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album and year branches follow the same show or hide pattern;
                // fillTrackInfo always leaves those three strings empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post, after the new text has been laid out.
                        // It runs only in this branch; the other branches do not restore
                        // trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // No pending item, as after a restore that found the fetch already done, ends in the
            // dialog being removed at the bottom, with the unable_to_get_track_info toast.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried for stream metadata unless the same URI failed last
                // time; in that case the dialog opens right away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    // The item stays pending while the task runs, so a save during the query
                    // records it and the fetch can run again after a recreate.
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        // The callback remembers a failed stream so it is not queried again.
                        MetadataTask streamInfoTask = new MetadataTask(new TrackMetadataCallback(Audio57486.this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Empty metadata fills only the title and description, and the shoutcast
                    // section stays hidden.
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback(Audio57486.this, audioItem);
                // Bundled assets are read through a file descriptor. Anything else goes to
                // RemoteMetadataTask by URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // A non-empty playlist folder prefixes the asset path: folder tracks and
                        // URI a.mp3 give tracks/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowEmptyTrackInfo(Audio57486.this, audioItem));
                        }
                        return;
                    }
                }
                // The task stored in trackInfoTask is what cancelling the progress dialog and
                // onDestroy cancel.
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(trackInfoCallback);
                this.trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Posted rather than called directly, so the dialog is removed after the current show
            // has finished.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(Audio57486.this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission. A grant of the first permission sets the
     * sound for the stored track, with code 3 mapped to TYPE_ALARM. A denial only clears the
     * pending request. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. If the manager last reported EXPANDED, the list is
     * expanded again; after SAVED it is reloaded, allowing an age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio57486_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. Only a pending fetch is saved
     * conditionally; the other keys are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // The LastBad7Html key must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with the START action and BIND_AUTO_CREATE unless a binding exists or is in
     * flight. It registers the three local receivers once each and draws the control bar, which
     * shows no_track until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev391844.app447748.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has cleared it, so there is never a double
        // registration.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev391844.app447748.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the connection exists, so it shows the idle state; onServiceConnected
        // redraws once bound.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views, so onStart can
     * build everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is busy, so its own write is not raced.
        if (this.playlistExpandable && !Audio57486_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still in flight is undone too. Both flags are reset so the next onStart binds
        // again.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped so the next lookups find the current instances.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * collapsingToolbarColor is the toolbar swatch color and -1 means none, so the controls
     * background stays unchanged; actionBarThemeColor is passed to applyToolbarColors, where -1
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int collapsingToolbarColor, int actionBarThemeColor) {
        if (collapsingToolbarColor != -1) {
            this.toolbarColor = collapsingToolbarColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(actionBarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Runs off the main thread over the owner's playlist and returns whether any cache state
     * changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and recyclerView the task reads; it must be set
         * before execute.
         */
        Audio57486 owner;

        // Brings the cache states of the playlist's items in line with the files on disk and the player.
        @Override
        protected final Boolean doInBackground(Void ... params) {
            // With no playlist or no bound cache service, nothing is checked and false is
            // returned.
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, and the samePlaylist checks below keep it from marking any row.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // Only items the cache service knows about are reconciled. Pinned items
                        // are unpinned when caching is off or their file is missing. Downloaded
                        // items that are not pinned become pinned if the file exists and caching
                        // is on, and are reset to NONE otherwise.
                        if (this.owner.audioCacheService.isDownloading(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                            // A pinned item whose file is present with caching on is left
                            // unchanged.
                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                    this.owner.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    this.owner.audioCacheService.setPinned(uri, true);
                                } else {
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are queued again when auto download is on, under the
                            // usual rule of cacheable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.owner.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // A row marked as playing or streaming that is no longer the
                                // service's current track of this playlist is marked STOPPED.
                                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of this playlist gets STREAMING or PLAYING while the
                        // service plays, and PAUSED while it is paused.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState playState;
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused: the row keeps its state and nothing
                                // counts as changed.
                                if (!this.owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            this.owner.audioCacheService.setState(uri, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player service, only the pin and file reconciliation runs; no
                    // playing state is touched.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.owner.audioCacheService.isDownloading(uri)) continue;
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            this.owner.audioCacheService.setPinned(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                this.owner.audioCacheService.setPinned(uri, true);
                            } else {
                                this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled, something changed and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player service's local broadcasts into the control bar. It is registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so that playlist's events never drive
            // this screen.
            if (!Audio57486.this.isPlayingThisPlaylist()) {
                return;
            }
            // The state name is turned back into a PlaybackState with valueOf, which throws on a
            // missing or unknown name.
            if ("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, resets progress and shows the new track title. Playing
                // does a full refresh, which restarts the ticks. Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio57486.this.audioService != null) {
                            Audio57486.this.setTitleText(Audio57486.this.audioService.getNowPlayingText());
                        }
                        Audio57486.this.updatePlayPauseButtons(true);
                        Audio57486.this.resetBlink();
                        if (Audio57486.this.seekBar != null) {
                            Audio57486.this.seekBar.setProgress(0);
                        }
                        Audio57486.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title, unless it already reads no_track, so the no_track
                    // text survives a stop.
                    case Stopped: {
                        Audio57486.this.resetProgress();
                        Audio57486.this.updatePlayPauseButtons(false);
                        Audio57486.this.resetBlink();
                        if (Audio57486.this.statusText != null && !Audio57486.this.statusText.equals(Audio57486.this.getString(R.string.no_track))) {
                            Audio57486.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio57486.this.refreshPlaybackUi();
                        Audio57486.this.updatePlayPauseButtons(true);
                        Audio57486.this.resetBlink();
                        break;
                    }
                    case Paused: {
                        Audio57486.this.updatePlayPauseButtons(false);
                        Audio57486.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so each row shows its state.
                RecyclerView.Adapter adapter = Audio57486.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio57486.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app447748.extra.SEEK_POSITION", 0);
                    Audio57486.this.seekBar.setProgress(position);
                    Audio57486.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty now-playing text becomes no_track. Non-empty text that arrives while the
            // service is stopped becomes blank, unless the title currently reads no_track.
            if ("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Mirrors the stopped case above, so late text does not overwrite a cleared
                    // title.
                    if (Audio57486.this.audioService != null && Audio57486.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio57486.this.statusText != null && !Audio57486.this.statusText.equals(Audio57486.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio57486.this.getString(R.string.no_track);
                }
                Audio57486.this.setTitleText(text);
                return;
            }
            // TRACK_CHANGED needs no work here; an error message, when present, replaces the
            // title.
            if (!"com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev391844.app447748.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio57486.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager service.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // Whether the service gets the new list is decided before this.playlist is replaced:
            // not without a service, and not when the service holds a different playlist; a
            // service with no playlist does get it.
            if ("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The comparison is made against the old playlist, so a service that was playing
                // it keeps following the replacement.
                if (Audio57486.this.audioService == null || Audio57486.this.audioService.getPlaylist() != null && !Audio57486.this.audioService.getPlaylist().isSameAs(Audio57486.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio57486.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audio57486.this.getShuffleMode();
                Playlist loadedPlaylist = Audio57486_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio57486.this.playlist = loadedPlaylist;
                    Audio57486.this.playlist.repeatMode = repeatMode;
                    Audio57486.this.playlist.order = playlistOrder;
                    // The order matters: sync the service selection, show the list (which may run
                    // pending autoplay), redraw the indicators, then save the list so its file
                    // holds the synced state.
                    Audio57486.this.syncServicePlaylist(Audio57486.this.playlist);
                    Audio57486.this.refreshList();
                    Audio57486.this.updateModeIndicators();
                    Audio57486.this.savePlaylist();
                    // updateService is true only when audioService is non-null, so this handover
                    // always has a service.
                    if (updateService) {
                        Audio57486.this.audioService.setPlaylist(Audio57486.this.playlist);
                        Audio57486.this.audioService.retryCount = 0;
                    }
                    Audio57486.this.refreshPlaybackUi();
                    if (Audio57486.this.audioService != null && Audio57486.this.isPlayingThisPlaylist() && Audio57486.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio57486.this.startBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the list is rebuilt from resources instead.
            if ("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio57486.this.expandPlaylist();
                return;
            }
            // Same installation as after a load, without saving again, since expandPlaylist
            // already asked the manager to save after expanding.
            if ("com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio57486.this.audioService == null || Audio57486.this.audioService.getPlaylist() != null && !Audio57486.this.audioService.getPlaylist().isSameAs(Audio57486.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio57486.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audio57486.this.getShuffleMode();
                Playlist expandedPlaylist = Audio57486_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio57486.this.playlist = expandedPlaylist;
                    Audio57486.this.playlist.repeatMode = repeatMode;
                    Audio57486.this.playlist.order = playlistOrder;
                    Audio57486.this.syncServicePlaylist(Audio57486.this.playlist);
                    Audio57486.this.refreshList();
                    Audio57486.this.updateModeIndicators();
                    if (updateService) {
                        Audio57486.this.audioService.setPlaylist(Audio57486.this.playlist);
                        Audio57486.this.audioService.retryCount = 0;
                    }
                }
                // Hidden even when no playlist came back, so the refresh progress does not stay
                // up.
                Audio57486.this.hideRefreshAction();
                return;
            }
            // Of the error statuses, only ERROR_EXPANDING affects the UI, by hiding the refresh
            // progress; PLAYLIST_SAVED needs no work.
            if (!"com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev391844.app447748.Audio57486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio57486.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app447748.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
