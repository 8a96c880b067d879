/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, mostly by sending
 * it start-service intents and listening to its local broadcasts. The playlist is built directly
 * from resource arrays, or it is loaded and expanded by the Audio57488_PlaylistManager service and
 * handed back through PlaylistManagerReceiver. The playlist, audioService and audioCacheService
 * fields are shared by the click handlers, menus, receivers and service connections, and every
 * path null-checks them. onCreate builds or requests the playlist, onStart binds the player and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. Context menu
 * actions cover track info, sharing, setting a ringtone, notification or alarm sound, and cache
 * control.
 */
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
import android.support.v7.app.AlertDialog;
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

/**
 * Receives clicks from the transport buttons itself, and receives row taps and row context menu
 * requests from PlaylistAdapter through the two adapter listener interfaces.
 */
public class Audio57488 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog exchange.
   * Fetching info shows the progress dialog first, and the result then replaces it with the track
   * info dialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The three ringtone codes double as runtime permission request codes, so
   * onRequestPermissionsResult can tell which sound type to set. The write settings code only tags
   * the return from the system settings screen in onActivityResult.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids tell onContextItemSelected which action was picked. The item id of
   * every entry carries the playlist position. onCreateItemContextMenu adds only the ringtone,
   * notification, alarm, share and track info groups, but the handler also accepts the cache
   * groups.
   */
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE_DOWNLOAD = 11;
  private static final int GROUP_CACHE_ADD = 12;
  private static final int GROUP_CACHE_DOWNLOAD_CANCEL = 13;
  private static final int GROUP_CACHE_PLAY = 14;
  private static final int GROUP_PLAY = 15;
  private static final int GROUP_CACHE_PLAY_PAUSE = 16;
  private static final int GROUP_CACHE_STOP = 17;
  private static final int GROUP_CACHE_RESET_PROGRESS = 18;
  private static final int GROUP_CACHE_DELETE = 19;

  /**
   * Neither field is read in this class apart from activityHelper in isParentReachable.
   */
  private static boolean enabled = true;
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Its adapter is a PlaylistAdapter. refreshList creates the adapter or swaps its playlist, and
   * several handlers call notifyDataSetChanged to redraw rows after the current index or the cache
   * state changes.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  /**
   * -1 means not resolved yet. onCreate fills it, and the share paths use the app name it points
   * to as fallback text when no track text can be built.
   */
  int appNameResId = -1;
  /**
   * Mirrors whatever setTrackTitle last displayed, even when the view is missing, so it survives
   * recreation through the saved state. Several handlers compare it against the no_track
   * placeholder to decide whether a real title is shown.
   */
  private String statusText;
  AudioItem pendingTrackInfoItem;  // non-null while track info is being fetched
  String trackInfoTitle;  // contents for showing track info dialog
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is open. The dialog's OK button and cancel listener clear it,
   * onPrepareDialog fills the dialog only while it is true, and it is saved so the dialog contents
   * are restored after recreation.
   */
  boolean showingTrackInfo;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the dialog's description ScrollView. onSaveInstanceState captures it
   * while the dialog shows, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a
   * fresh lookup.
   */
  int trackInfoScrollY;
  /**
   * The lookup task in flight for pendingTrackInfoItem. Cancelling the progress dialog or
   * destroying the activity cancels it with interruption and drops the reference.
   */
  InfoTask trackInfoLoadTask;
  /**
   * A live stream whose URI equals this value skips the metadata fetch and shows empty metadata
   * right away. It is saved and restored with the instance state, and volatile makes each write
   * visible to other threads.
   */
  volatile String lastBadStreamUrl;
  /**
   * These two carry a ringtone request across the write-settings screen and the storage permission
   * prompt; -1 in either means nothing is pending. Every completion or refusal path resets both to
   * -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then expands
   * the refresh item once it has it. It is saved so a recreated activity still shows the spinner.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true for
   * expandable playlists and saved with the instance state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private PendingTask pendingTask;
  private Playlist playlist;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * playerBinding is true from bindService until onStop; playerBound is true from
   * onServiceConnected until a disconnect or onStop. onStop unbinds when either is set, so a bind
   * still in flight is released too.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  /**
   * Switches for the context menu entries and the share action; each entry is added only while its
   * flag is true, and the selection handler checks the flag again.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the playlist comes from Audio57488_PlaylistManager rather than being built inline.
   * It gates the save in onStop and the reload in onRestart, and it is saved with the instance
   * state.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList and onServiceConnected start track 0 once both a playlist and the
   * service are available, then clear it. onCreate resets it to false.
   */
  private boolean playFirstTrackPending;
  private boolean blinkVisible = false;
  private boolean retainingInstance;
  /**
   * Built on the main thread when the activity is constructed, so posted runnables, such as the
   * dialog work in showTrackInfo, run on the UI thread even when a background task callback posts
   * them.
   */
  private final Handler handler = new Handler();
  /**
   * initialRotation is recorded in onCreate, but nothing reads it.
   */
  private int initialRotation = -1;
  /**
   * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1 means
   * none. Whichever of refreshList and onServiceConnected first finds both a playlist and the
   * service consumes it and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  @Override
  public void onItemClick(int index) {
    // Negative positions from the adapter are ignored; otherwise the tap has the same effect as
    // the play entry of the context menu.
    if (index < 0) {
      return;
    }

    playTrack(index);

    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Invalid positions produce an empty menu. The position is stored as every entry's item id so
    // onContextItemSelected can read it back with getItemId.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    // With an item, its title heads the menu and the track info entry is added; without one, a
    // generic title is shown and track info is left out because there is nothing to look up.
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone is offered only on devices whose TelephonyManager reports a phone type, since
    // setRingtone refuses the ringtone type without telephony anyway.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio57488_activity_title);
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
    // Parent activity class names come from a string array resource rather than from code.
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs on return from the system write-settings screen. If the permission is now granted and a
    // ringtone request is still pending, the storage permission step resumes with the saved code
    // and index; otherwise the pending request is dropped. Every other request code goes straight
    // to super.
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View button) {
    // Dispatches on the clicked view's id. Every service-bound action does nothing when the
    // service is not bound yet, except prev and next, which fall back to moving the local playlist
    // cursor.
    if (button == null) {
      return;
    }
    int id = button.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        int position = 0;
        // The service gets this playlist before the play intent so that the TRACK_INDEX extra
        // refers to the same list. Without a playlist the index defaults to 0; with one whose
        // current index is 3, the intent carries 3.
        audioService.setPlaylist(playlist);
        // Resetting retryCount together with setPlaylist is a pattern repeated wherever this
        // screen hands the service a playlist.
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        if (playlist != null) {
          position = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is already playing this playlist, prev and next go to the service.
      // Otherwise only the local cursor moves and the list redraws to highlight the new row, and
      // with no playlist at all a toast is shown.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two orders according to the stored preference, not
      // the live playlist, and the toast text reports the new state.
      Playlist.PlaylistOrder mode = loadShuffleMode();
      if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
      // stored preference. For example, a stored ONE_TRACK becomes ALL_TRACKS with the "repeating
      // all songs" toast.
      Playlist.RepeatMode mode = loadRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position set in onCreateItemContextMenu. -1 means the entry did
    // not come from that menu, so it goes to super.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case GROUP_RINGTONE:
        // Setting a sound takes two grants. On API 23 and later the app first needs the
        // write-settings permission, which means a trip to a system screen; after that comes the
        // storage runtime permission. Both paths store the request code and position so the flow
        // can resume later.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_CODE_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
          }
        }
        break;

      case GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
          }
        }
        break;

      case GROUP_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_CODE_ALARM_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
          }
        }
        break;

      case GROUP_SHARE:
        // Shares a plain-text description of the long-pressed track. An empty built text is
        // replaced by the "listening to" line with the app name, and a missing item or playlist
        // gives a toast and no share sheet.
        if (shareEnabled) {
          Intent intent = null;
          String text;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppResources.getText(this, appNameResId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case GROUP_TRACK_INFO:
        // pendingTrackInfoItem must be set before showDialog, because onPrepareDialog reads it to
        // start the lookup. A missing item leaves the menu choice without effect.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case GROUP_CACHE_DELETE:
        // Uses the bound cache service when available; otherwise the same request goes to
        // AudioCacheService as a DELETE intent carrying the item URI.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.mivorio.dev391844.app447748.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      case GROUP_CACHE_ADD:
        // Only downloadable, non-live items can be queued. Without a bound cache service the
        // download is requested through an intent with AUTOPLAY false, so the track is cached
        // without playing.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent intent =
                  new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case GROUP_CACHE_DOWNLOAD_CANCEL:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case GROUP_CACHE_DOWNLOAD:
        // Downloads the track and plays it afterwards. The PendingIntent wraps a PLAY intent for
        // AudioService with this position, the playlist id, the manager's action prefix, the title
        // and a nested PendingIntent that reloads the saved playlist file, so playback can start
        // even if the activity is gone. Each PendingIntent gets a fresh IdGenerator code so
        // earlier ones with equal intents are not reused.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent(
                    "com.mivorio.dev391844.app447748.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio57488_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TITLE", title);
            }
            Intent loadIntent = Audio57488_PlaylistManager.createLoadIntent(this, "Audio57488_playlist.json");
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
            // Without a PendingIntent the download is not started. True is still returned so the
            // menu selection counts as handled.
            if (pi == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, pi);
            } else {
              Intent intent =
                  new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT", pi);
              startService(intent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case GROUP_CACHE_RESET_PROGRESS:
        // When the item is the service's current track in this same playlist, playback rewinds to
        // 0 with auto-resume and retries reset, and the cached progress is zeroed too. For any
        // other item only the stored progress is zeroed, and only with a bound cache service. The
        // list redraws only if one of these branches ran.
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // Playing current track
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case GROUP_CACHE_PLAY:
      case GROUP_PLAY:
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case GROUP_CACHE_PLAY_PAUSE:
        // Pause and stop apply only when the long-pressed row is the track the service is playing
        // from this playlist; any other row is ignored.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          // Playing current track
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case GROUP_CACHE_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          // Playing current track
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs first so the views looked up below exist. The local broadcast manager is
    // cached here because onStart and onStop use it to register and unregister the receivers.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio57488_activity_title);

    // Inflates the transport controls into the stub. With NO_ID the inflated view keeps whatever
    // id its own layout gives it, and a failed inflate hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only after the stub is inflated, because they live in the inflated
    // controls layout; prev, next, shuffle and repeat are looked up each time because they are not
    // kept in fields.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView; it is used without a null check here and
    // elsewhere. setHasFixedSize tells it that adapter changes do not resize the list itself.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppResources.getAppNameResId(this);
    }

    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true when the dialog was showing or a lookup was in progress,
    // which affects how the playlist is loaded below. The keys read here must match those written
    // in onSaveInstanceState.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restores the last displayed title text before the service has connected, so the controls
        // do not flash the placeholder.
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Both extras come from the launching intent. AutoPlayTrack picks a track to start once the
      // playlist and service are ready.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstTrackPending = false;

    // If the manager is not already loading or expanding, an expandable playlist is requested from
    // it and the result arrives later through PlaylistManagerReceiver, while a plain playlist is
    // built from the resource arrays and shown at once. If the manager is busy, only the flags are
    // set, and only on a fresh launch, and the spinner is shown while it expands.
    if (!Audio57488_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio57488_track_types, R.array.Audio57488_track_files);
      if (playlistExpandable) {
        // Show the refresh action while the playlist is loading
        needRefreshAction = true;
        boolean unexpiredOnly = !showingTrackInfo && !restoringTrackInfo;
        // A saved playlist older than a day is not used for a fresh launch. When track info is
        // being restored, a max age of 0 is passed instead.
        startPlaylistLoad(unexpiredOnly ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // The builder takes the files, titles, descriptions and types from parallel resource
        // arrays, and the shuffle and repeat modes from the stored preferences, so a new launch
        // keeps the user's last choice.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio57488/playlist_447748_391844_57488";
        builder = builder.fromResources(
            this,
            R.array.Audio57488_track_files,
            R.array.Audio57488_track_titles,
            R.array.Audio57488_track_descriptions,
            R.array.Audio57488_track_types);
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio57488_track_types, R.array.Audio57488_track_files);
      }
      if (Audio57488_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the initial rotation
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
    // Apply the theme colors until the toolbar swatch is ready
    applyToolbarTheme(-1);

  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the lookup and forgets the item. removeDialog
            // drops the cached progress dialog so the next request builds a new one. Nothing is
            // cleared when no task exists.
            if (trackInfoLoadTask != null) {
              trackInfoLoadTask.cancel(true);
              trackInfoLoadTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progress;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (trackInfoLoadTask != null) {
      trackInfoLoadTask.cancel(true);
      trackInfoLoadTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.share: {
        // Prefers what the service is actually playing: the now-playing text, unless it is the
        // placeholder, plus the URI for remote items. For example, title "Song" with a remote URI
        // gives the "listening to" line, a space, then the URI. Without a prepared service the
        // current playlist item is described, and empty text falls back to the app name.
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          text = buildNowPlayingText(audioItem);
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppResources.getText(this, appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The list position is saved before the expansion replaces the playlist, so refreshList
        // can scroll back to it.
        savePlaylistState();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      default:
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (!isDifferentFromLastBad(audioItem.uri)) {
            showTrackInfo(audioItem, TrackMetadata.empty());
            return;
          }
          pendingTrackInfoItem = audioItem;
          MetadataTask.ItemCallback callback = new Audio57488_MetadataCallback(this, audioItem);
          MetadataTask task = new MetadataTask(callback);
          trackInfoLoadTask = task;
          task.execute(new String[]{audioItem.uri});
          return;
        }
        pendingTrackInfoItem = audioItem;
        InfoCallback callback = new Audio57488_TrackInfoCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoLoadTask = task;
          try {
            // Assets are addressed relative to the playlist folder. For example, folder "music"
            // and URI "a.mp3" open "music/a.mp3", while a null or empty folder leaves the URI
            // unchanged.
            String path = audioItem.uri;
            String folder = playlist.folder;
            if (folder != null && !"".equals(folder)) {
              path = folder + "/" + path;
            }
            AssetFileDescriptor afd = getAssets().openFd(path);
            task.execute(new AssetFileDescriptor[]{afd});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoLoadTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Audio57488_ItemInfoRunnable(this, audioItem));
            }
          }
          return;
        }
        RemoteMetadataTask task = new RemoteMetadataTask(callback);
        trackInfoLoadTask = task;
        task.execute(new String[]{audioItem.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Audio57488_TrackInfoErrorRunnable(this));
      }
      return;
    }

    // Fills the cached info view only while the dialog is meant to be showing. The title falls
    // back to "no title"; each optional section (artist, album, year, shoutcast, description)
    // shows its heading, divider and text only when its value is non-empty, and hides all three
    // otherwise.
    if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                         getString(R.string.track_has_no_title) :
                         trackInfoTitle);
      }

      View headingView = trackInfoView.findViewById(R.id.artist_heading);
      View lineView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so that it runs after layout. Before layout the ScrollView has
            // no content height, and scrollTo would clamp the saved offset to 0.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.PlaylistOrder mode = loadShuffleMode();
        int checkableId =
                mode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(checkableId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = loadRepeatMode();
        int checkableId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkableId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkableId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        menuItem = subMenu.findItem(checkableId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // A grant continues with the sound type that matches the request code and the stored position.
    // An empty grantResults array, as when the request is interrupted, counts as a denial. The
    // pending request is cleared afterwards for every code, including those passed to super.
    switch (requestCode) {
      case REQUEST_CODE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_CODE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_CODE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager
            .PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio57488_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();

      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
   * This marks a configuration change in progress. onPause clears the flag, and nothing reads
   * it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent intent =
              new Intent("com.mivorio.dev391844.app447748.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev391844.app447748.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio57488_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (playerBound || playerBinding) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int collapsingToolbarColor, int actionBarThemeColor) {
    if (collapsingToolbarColor != -1) {
      toolbarColor = collapsingToolbarColor;

      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(actionBarThemeColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both buttons share one click handler, which tells them apart by the which argument, and a
   * separate listener handles back or outside cancels.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener okHandler,

                                    DialogInterface.OnCancelListener
                                        cancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * May be called from a task callback, so all UI work is posted to the handler. The progress
   * dialog is removed first, then the info fields are filled and the info dialog is shown. The
   * empty-metadata sentinel is compared by identity, and it and null give only the item title with
   * a blank shoutcast section.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    trackInfoLoadTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          } else {
            // The title adds the stream's current song after a blank line when there is one. The
            // shoutcast block puts each of these on its own line: online or offline status
            // (offline when status is 0), current and unique listeners, peak and max listeners,
            // and the bitrate.
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
               audioItem.title + eol + eol + metadata.getSongTitle() : audioItem.title;
            trackInfoShoutcast = getString(
               metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
               eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
               getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
               getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
               getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastBad(audioItem.uri);
        }
      });
    }
  }

  /**
   * Fresh track info starts at the top of the dialog, as showTrackInfo does.
   */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * A null URL counts as not different. A live stream with a null URI therefore gets empty
   * metadata at once instead of a fetch.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadStreamUrl);
  }

  /**
   * False without a bound cache service or a file name; otherwise the cache service resolves the
   * name to a path, and the file must exist on disk.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * -1 means use the toolbar theme's text color; any other value is used as the active color
   * directly. The inactive color is the theme's secondary text color, or the active color when no
   * toolbar theme is set. Buttons and times use the active color, while the shuffle and repeat
   * indicators start inactive until the mode updates recolor them.
   */
  private void applyToolbarTheme(int toolbarColor) {
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
      }
    } else {
      activeColor = toolbarColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme), activeColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Reads the stored order name; when none is stored, the default name gives SEQUENTIAL. A stored
   * name that is not a constant makes valueOf throw IllegalArgumentException. The fallbacks below
   * try the playlist, then the service, then SEQUENTIAL.
   */
  private Playlist.PlaylistOrder loadShuffleMode() {
    Playlist.PlaylistOrder playlistOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      playlistOrder = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }
    if (playlistOrder == null) {
      if (playlist != null) {
        playlistOrder = playlist.order;
      } else if (audioService != null) {
        playlistOrder = audioService.getPlaylistOrder();
      } else {
        playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return playlistOrder;
  }

  /**
   * The manager service receives the playlist through its static setter rather than through the
   * intent, so setPlaylist must run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.SAVE", null, this, Audio57488_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57488_playlist.json");
    Audio57488_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Returns "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * With a title, the text is the title plus any non-empty album, artist and year in parentheses.
   * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Remote
   * items add a space and the URI. Without a title the URI alone is used. The result is always
   * wrapped in the "listening to" string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying = title + " (";
          if (hasAlbum) {
            nowPlaying += album;
            if (hasArtist) {
              nowPlaying += ", " + artist;
            }
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else {
            if (hasArtist) {
              nowPlaying += artist;
              if (hasYear) {
                nowPlaying += ", " + year;
              }
            } else if (hasYear) {
              nowPlaying += year;
            }
          }
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }
        if (audioItem.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";  // Precede URL with space
          }
          nowPlaying += audioItem.uri;
        }
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          nowPlaying = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * A named preference file holds the shuffle and repeat modes, separate from the per-activity
   * preferences that hold the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Same scheme as loadShuffleMode: a stored name or OFF by default, an exception on an unknown
   * name, then the fallbacks of playlist, service and OFF.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * The first call creates the adapter with this activity as all three listeners; later calls only
   * swap the playlist into it. It restores the saved scroll position, then handles autoplay: an
   * explicit index or a pending first track plays only when the service is stopped, or paused on a
   * different playlist.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio57488));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads "stopped, or (paused and not the same
        // playlist)". For example, paused on this same playlist: nothing plays, but
        // autoPlayTrackIndex is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        if (!playFirstTrackPending) {
          return;
        }
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
          playTrack(0);
        }
      }
      playFirstTrackPending = false;
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully visible,
   * and that is stored as 0. commit writes synchronously, so the values are on disk before onPause
   * returns.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a playlist that isSameAs this screen's playlist.
   * Prev, next, seeking and the broadcast receiver all depend on this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null &&
           playlist != null &&
           playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Moves the playlist cursor, then starts the service on the same playlist with the track index.
   * Without a bound service only the cursor moves. Clearing trackTitleView makes the next
   * updatePlaybackUi refresh the title from the service; when no binding exists yet, the play
   * intent itself is used to bind, and the UI updates on connect.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!playerBound) {
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Seeds the manager with an empty playlist that carries the path, modes and class name, then
   * passes the resource array ids it should read and asks it to save after expanding. The refresh
   * spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57488_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.path = "Audio57488/playlist_447748_391844_57488";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.order = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Audio57488_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57488_track_files);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57488_track_titles);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57488_track_descriptions);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57488_track_types);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57488_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Stores the pending request, then explains why the permission is needed. OK opens the system
   * write-settings screen for this package with request code 50, so onActivityResult can resume;
   * Cancel, back or an outside tap drops the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse(
                            "package:com.mivorio.dev391844.app447748"));
                    startActivityForResult(intent,
                                           REQUEST_CODE_WRITE_SETTINGS);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Below API 23 the permission is granted at install time, so true is returned; from 23 on, the
   * system reports whether the user allowed it.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * If storage permission is missing, a rationale dialog comes first when the system asks for one;
   * otherwise the request goes straight out with the same code, and the answer arrives in
   * onRequestPermissionsResult. If it is already granted, the sound is applied at once and the
   * pending state is cleared here.
   */
  private void requestRingtonePermission(int requestCode, final int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if
      (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio57488.this,
                            new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_CODE_NOTIFICATION_SOUND:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_CODE_ALARM_SOUND:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Without a TelephonyManager the device counts as having telephony; otherwise any phone type
   * other than NONE counts.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager telephonyService =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Anything but "no phone" is good enough here
    hasTelephony = telephonyService == null ||
                   telephonyService.getPhoneType() !=
                   TelephonyManager.PHONE_TYPE_NONE;
    return hasTelephony;
  }

  /**
   * The file name and age limit go to the manager. Its answers arrive in PlaylistManagerReceiver,
   * where PLAYLIST_LOADED adopts the playlist and PLAYLIST_NOT_LOADED falls back to a full
   * expansion.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent(
            "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.action.LOAD", null, this, Audio57488_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57488_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Applies the order to the local playlist and to the service's copy. The service's copy is not
   * reshuffled when hasSameOrder says it already matches the local one, so both keep the same
   * shuffled order. The mode is persisted for later launches, and a toast appears only for a
   * non-empty message; the options menu passes null.
   */
  private void setShuffleMode(Playlist.PlaylistOrder mode, String shuffleMessage) {
    if (playlist != null) {
      playlist.order = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.order = mode;
      if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
        audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (shuffleMessage != null && shuffleMessage.length() > 0) {
      showToast(shuffleMessage);
    }
  }

  /**
   * The service is told first so the current playback follows the new mode; then the local
   * playlist, the indicator and the stored preference are updated, followed by an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (repeatMessage != null && repeatMessage.length() > 0) {
      showToast(repeatMessage);
    }
  }

  /**
   * Requires mounted external storage, a valid index and a playlist; refuses live streams, and
   * refuses the ringtone type on devices without telephony. The item, the playlist folder and the
   * RingtoneManager type go to SetRingtoneService, which reports back through the local broadcasts
   * handled by SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names for the error toasts; any other
   * type throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * One Toast instance is reused, so rapid shuffle or repeat toggles replace the visible text
   * instead of queuing several toasts.
   */
  private void showToast(String contents) {
    if (contents != null && contents.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(contents);
        toast.show();
      }
    }
  }

  /**
   * If the menu has not been created yet, startProgressWhenActionReady remembers the request so
   * onCreateOptionsMenu can expand the item later; otherwise the refresh item's action view is
   * expanded now.
   */
  void showRefreshItem() {
    startProgressWhenActionReady = refreshMenuItem == null;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved state still holds the
   * latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only applies the active color; SEQUENTIAL resets the
   * icon and applies the inactive color.
   */
  private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain repeat icon, both
   * tinted with the active color; OFF uses the plain icon with the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Looks up the seek bar again each time, because onStop clears it. When the service plays this
   * playlist, the bar is enabled and sized to the track duration, and the title is refreshed if it
   * is missing or the placeholder. A position or duration of -1 shows 0:00, and the one-second
   * updater is scheduled only while playing. Otherwise every control is reset to idle.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if  (trackTitleView == null ||
               statusText == null ||
               statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          String timeString;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            timeString = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTimeText(timeString);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ?
                  TimeFormatter.format(duration) :
                  "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Programmatic setProgress calls arrive with fromUser
            // false, so the updater and broadcasts do not feed back into seekTo.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Zeroes the seek bar and the elapsed time without touching the total time.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Pausing makes the elapsed time blink. stopBlink also makes the view visible again, because the
   * blink may have stopped while the view was hidden.
   */
  private void startBlink() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  void stopBlink() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both time setters look up their view once and cache it; if it is missing, the text is silently
   * dropped.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist; in every
   * other case the play button shows. For example, a Playing broadcast for another playlist never
   * gets this far, and an idle service shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean available = false;
    if (playing && isPlayingCurrentPlaylist()) {
      available = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (available) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (available) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Merges the service's playlist state into a newly loaded playlist and hands it to the service
  private void mergeServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.sync();
        // If the service's playlist already matches the local one, only its player state is
        // copied. Otherwise, a service playlist that is not the same as the new one is left alone
        // and nothing is handed over.
        if (!audioServicePlaylist.matches(playlist)) {
          if (!audioServicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's current index when the item there is still the service's current
          // item. Otherwise it searches the new playlist for that item, first by item and then by
          // URI. For example, a track that moved from row 2 to row 5 after expansion is found at
          // 5.
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = newPlaylist.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * On connect, the service's playlist replaces the local one when they are the same, so both
   * share one object; an empty service playlist receives the local one instead. Any pending
   * autoplay then runs, the mode indicators are refreshed, and a paused track starts the blink.
   * Disconnect only clears the bound flag.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      playerBound = true;
      updatePlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist audioServicePlayList = audioService.getPlaylist();
        if (audioServicePlayList != null && audioServicePlayList.size() != 0) {
          if (playlist.isSameAs(audioServicePlayList)) {
            playlist = audioServicePlayList;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlayList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }

        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstTrackPending = false;
        } else if (playFirstTrackPending) {
          playTrack(0);
          playFirstTrackPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      playerBound = false;
    }
  };

  /**
   * On connect, the cache service selects its data file and preloads this screen's cache file;
   * disconnect clears the bound flag and the pending task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preload("Audio57488_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      pendingTask = null;
    }
  };

  /**
   * Each tick flips the elapsed-time view between visible and invisible, and stopBlink restores
   * visibility.
   */
  private Blinker blinkTask = new Blinker(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
              }
            }
          });

  /**
   * Reschedules itself every second while the service is playing. The loop ends once playback
   * stops or onStop clears seekBar. A position of -1 passes straight to setProgress, which clamps
   * it to the bar's range, and shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int totalProgress = audioService.getCurrentPosition();
          if (totalProgress != -1) {
            seekBar.setProgress(totalProgress);
            setCurrentTimeText(TimeFormatter.format(totalProgress));
          } else {
            seekBar.setProgress(totalProgress);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Reconciles the cache service's records with the playlist on a background thread and reports
   * whether any row needs redrawing. The activity field must be set before execute, because
   * doInBackground reads the activity's fields without checks.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio57488 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean requestLayout = false;
      Playlist playlist = activity.playlist;

      if (playlist != null && activity.audioCacheService != null) {
        boolean checkFiles = CacheSettings.isCachingEnabled();
        boolean sync = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playingAudioItem =
              samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int total = activity.playlist.size();
          // The loop checks isCancelled on each step, so cancelling in onStop ends it early;
          // whatever states were set before that remain.
          for (int i = 0; i < total && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean playing = audioItem.isSameAs(playingAudioItem);
              // A pinned item whose file is missing, or whose caching is off, is unpinned. A
              // downloaded item is pinned when its file exists and reset to NONE otherwise. With
              // auto-download on, QUEUED items are queued again, and PLAYING or STREAMING states
              // on items that are not current are marked STOPPED.
              if (activity.audioCacheService.isDownloading(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.pinned) {
                  if (!(checkFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setPinned(fromUri, false);
                    requestLayout = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setPinned(fromUri, true);
                  } else {
                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                  requestLayout = true;
                }
                CacheItem.CacheState cachedItemState = cacheItem.state;
                if (sync && cachedItemState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                  }
                } else if ((cachedItemState == CacheItem.CacheState.PLAYING
                            || cachedItemState == CacheItem.CacheState.STREAMING)
                           && (!samePlaylist || !playing)) {
                  activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                  requestLayout = true;
                }
              }
              // The current track's record follows the service: playing and streaming gives
              // STREAMING, playing gives PLAYING, paused gives PAUSED, and any other service state
              // leaves the record unchanged.
              if (samePlaylist && playing) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(fromUri, newState);
                requestLayout = true;
              }
            }
          }
        } else {
          // Without a bound player only the pin and downloaded checks run, because no track can be
          // current.
          int total = activity.playlist.size();
          for (int i = 0; i < total && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              if (activity.audioCacheService.isDownloading(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.pinned) {
                  if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setPinned(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setPinned(fromUri, true);
                  } else {
                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                requestLayout = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(requestLayout);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean requestLayout = (Boolean) result;
      if (!isCancelled() && requestLayout && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist, which also covers an unbound
   * service. The state extra is parsed with valueOf, so it must name an AudioService.PlaybackState
   * constant.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Make sure that the broadcaster is talking about the current playlist
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the upcoming title and the pause button, and resets the progress.
          // Stopped clears the bar and blanks a real title but keeps the placeholder. Playing
          // rebuilds the whole control area. Paused shows play and starts the blink. After any
          // state change the list redraws to mark the current row.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek positions from the service move the bar and the elapsed time directly, without
        // asking the service.
        if (seekBar != null) {
          int streamPosition = intent.getIntExtra("com.mivorio.dev391844.app447748.extra.SEEK_POSITION", 0);
          seekBar.setProgress(streamPosition);
          setCurrentTimeText(TimeFormatter.format(streamPosition));
        }

      } else if ("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the placeholder. A real text that arrives while the service is
        // stopped and a real title is showing blanks the title, matching the Stopped handling
        // above.
        String text = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev391844.app447748.broadcast.ERROR".equals(action)) {
        String errorMessage =
          intent.getStringExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles the manager's answers to load, expand and save requests.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should follow must be decided before the playlist field is replaced,
        // because isSameAs compares against the old local playlist.
        boolean syncServicePlaylist = audioService != null && (
          audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistOrder playlistOrder = loadShuffleMode();
        Playlist newPlaylist = Audio57488_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;

          // Assign the stored playlist order and repeat modes to the loaded playlist
          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;

          mergeServicePlaylist(playlist);

          refreshList();

          updateModeIndicators();

          savePlaylist();

          if (syncServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }

      } else if ("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or expired saved playlist falls back to a full expansion from the resource
        // arrays.
        expandPlaylist();

      } else if ("com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncServicePlaylist = audioService != null && (
          audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistOrder playlistOrder = loadShuffleMode();
        Playlist newPlaylist = Audio57488_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          // Same steps as a load, minus the save, because the manager was asked to save after
          // expanding; the refresh spinner is hidden whether or not a playlist came back.
          playlist = newPlaylist;
          // Assign the stored playlist order and repeat modes to the expanded playlist
          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;

          mergeServicePlaylist(playlist);

          refreshList();

          updateModeIndicators();

          if (syncServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        hideRefreshItem();

      } else if (!"com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev391844.app447748.Audio57488.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Of the error statuses, only ERROR_EXPANDING hides the refresh spinner. A status string
        // that is not a PlaylistStatus constant makes valueOf throw.
        String statusString = intent.getStringExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev391844.app447748.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

}
