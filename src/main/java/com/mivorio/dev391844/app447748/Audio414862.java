/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, stop, previous and next to a bound
 * AudioService by starting that service with its own action intents. Audio414862_PlaylistManager
 * loads, expands and saves the playlist, handing results back through its static current playlist
 * and local broadcasts that PlaylistManagerReceiver consumes, while AudioServiceReceiver turns
 * playback broadcasts into seek bar, time and title updates. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both the shown playlist and the service's playlist.
 * onStart binds the player and registers the receivers, and onStop may save the playlist, then
 * unbinds and unregisters, so code that touches audioService checks it for null before using it.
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

public class Audio414862
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances of this screen; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Created on the first showToast call and reused after that, so a new message replaces the text
   * of the one on screen.
   */
  private Toast toast = null;

  /**
   * Taken from the binder in playerConnection and cleared in onDestroy. It is null until the
   * connection arrives, so callers check it before use; onStop unbinds but leaves the reference in
   * place.
   */
  private AudioService audioService;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
   * when it is false.
   */
  private boolean serviceBound = false;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state, and several places
   * compare it with the no_track string to decide whether the title may be replaced.
   */
  private String statusText;

  /**
   * Filled by cacheConnection. While it is null, cache actions start AudioCacheService with
   * intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Set as soon as bindService is called and cleared in onStop. onStart checks it so a second
   * start does not bind again before the connection callback sets serviceBound.
   */
  private boolean bindRequested = false;

  /**
   * Each receiver is non-null only while registered, from onStart to onStop. The null checks in
   * onStart keep a receiver from being registered twice.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Feature switches for the context menu and the share action. The ringtone, notification, alarm
   * and share flags are checked both when the menu is built and when the chosen item is handled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * True while dialog 2 shows track info. It is saved across recreation, and onCreate then loads
   * the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from the live
   * dialog, and onPrepareDialog reapplies it after the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what onPrepareDialog shows in dialog 2. A null or empty field hides
   * its heading, divider line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated once in onCreateDialog(2) and searched each time the dialog is prepared or the state
   * is saved.
   */
  private View trackInfoView;

  /**
   * Item whose info is being fetched. It is set before showDialog(3), whose onPrepareDialog starts
   * the fetch, and it is saved so that a recreated activity restarts the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running info task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when showTrackInfo receives a result.
   */
  InfoTask pendingTask;
  /**
   * Volatile, so a write from any thread is visible to the main thread. A live stream whose URI
   * equals this value skips the metadata query in onPrepareDialog.
   */
  volatile String lastBadStreamUrl;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;

  /**
   * True when the track resources describe a playlist that Audio414862_PlaylistManager has to
   * expand. Loading, saving, refresh and onRestart all go through the manager only in that case.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service are present. onCreate
   * clears it, and refreshList and onServiceConnected clear it after one attempt.
   */
  private boolean autoPlayPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, expanded as an action view to show progress. It is null when the menu
   * does not exist yet or the refresh action was removed.
   */
  private MenuItem refreshItem;

  /**
   * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
   * the refresh item once it has been created.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * A ringtone request kept across the permission prompts: the type (1 ringtone, 2 notification, 3
   * alarm, as in the context menu groups) and the track index, with -1 meaning none. The type is
   * also used as the permission request code.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Background colour applied to the music controls once onToolbarSwatchReady supplies one.
   */
  private int toolbarColor;
  /**
   * Resource id of the app name used in fallback share text. It stays -1 until onCreate resolves
   * it.
   */
  int appNameResId = -1;
  /**
   * Control tints. The active colour is used for buttons, times and title, and the inactive colour
   * for shuffle and repeat when they are off. Both begin with the same ARGB value until
   * applyToolbarColors resolves them.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;


  /**
   * Blink phase. Each Blinker run flips it, and the visibility it sets is the one from before the
   * flip.
   */
  private boolean textBlinkState = false;
  /**
   * Created together with the activity on the main thread. Dialog transitions from the info fetch
   * are posted through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1 when absent. It is played once
   * the service and playlist are both ready, then reset to -1.
   */
  private int autoPlayTrack = -1;


  /**
   * The playlist shown in the list. After onServiceConnected adopts the service's equal playlist,
   * both sides refer to one object, so order and repeat changes reach both.
   */
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingTask pendingInfoTask;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * View references looked up lazily by the setters. onStop clears trackTitleText and seekBar so
   * that later updates look them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Each run flips the current-time text between visible and invisible. Invisible keeps
   * its layout space, so the controls do not shift while paused.
   */
  private Blinker textBlinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // Until setCurrentTimeText has looked up the time view, runs do nothing.
      if (Audio414862.this.currentTimeText != null)
      {
        Audio414862.this.currentTimeText.setVisibility(!Audio414862.this.textBlinkState ? View.INVISIBLE : View.VISIBLE);
        Audio414862.this.textBlinkState = (!Audio414862.this.textBlinkState);
      }
    }
  });

  /**
   * True only when a service reference exists, a playlist is shown, and the service plays a
   * playlist that isSameAs it. Broadcasts and buttons use it to ignore playback of some other
   * playlist.
   */
  private boolean isPlayingCurrent()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * From API 23, WRITE_SETTINGS is granted per app in system settings. Earlier versions grant it
   * at install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the device has
    // no phone radio.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows progress by expanding the refresh item's action view. If the menu has not been created
   * yet, the request is kept in progressStartPending and replayed by onCreateOptionsMenu.
   */
  void updateRefreshItem()
  {
    boolean delayProgress = true;
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      delayProgress = false;
    }
    this.progressStartPending = delayProgress;
  }

  /**
   * Collapses the progress view and drops any pending request, so a later menu creation does not
   * show progress again.
   */
  private void hideRefreshItem()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressStartPending = false;
  }

  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. If no
   * service exists or it plays another playlist, everything resets to zero and no_track. Otherwise
   * the values are read from the service, and while it plays the once-a-second progressUpdater is
   * started.
   */
  private void bindPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    // Returns early when the layout has no seek bar; no other control is updated in that case.
    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService == null) || (!isPlayingCurrent()))
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTextBlink();
      // Rows are redrawn so that they reflect the reset state.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      this.seekBar.setEnabled(true);
      // Duration and position are read only once the player is prepared. Before that the bar stays
      // at 0 and the time texts are left as they are.
      if (this.audioService.isPrepared())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is overwritten only when nothing has been shown yet or it still reads
        // no_track, so an error message or other text set earlier is kept.
        if ((this.trackTitleText == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int seekPos = this.audioService.getCurrentPosition();
        // A position of -1 means none is known, so the bar and the time text fall back to zero.
        if (seekPos != -1)
        {
          this.seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
        else
        {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int length = this.audioService.getDuration();
        String text = length != -1 ? TimeFormatter.format(length) : "0:00";
        setTotalTimeText(text);
        if (this.audioService.isPlaying()) {
          // Starts the polling loop. progressUpdater reposts itself every 1000 ms for as long as
          // the service reports that it is playing.
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only drags by the user seek. The setProgress calls that follow service updates arrive
          // with fromUser false and do not feed back into seekTo. The time label follows the drag
          // even when another playlist is playing.
          if ((fromUser) && (Audio414862.this.audioService != null))
          {
            if (Audio414862.this.isPlayingCurrent()) {
              Audio414862.this.audioService.seekTo(progress);
            }
            Audio414862.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });
      // The buttons follow the service's actual playing flag, whether or not it is prepared.
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Builds the listening_to share text. With a title, the non-empty parts of album, artist and
   * year are appended in brackets, then the URI for remote items. Without a title, the URI is used
   * on its own. A null item yields listening_to with an empty name.
   */
  private String buildTrackDescription(AudioItem item)
  {
    String trackName = "";
    if (item != null)
    {
      String title = item.title;
      // Without a title the URI becomes the name, and the remote suffix below is skipped, so the
      // URI appears once.
      if ((title == null) || (title.length() <= 0))
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackName = item.uri;
        }
      }
      else
      {
        trackName = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parts are joined with ", " in album, artist, year order. Example: title "Song", no
        // album, artist "A", year "1999" gives "Song (A, 1999)"; with all three empty the title
        // stays bare.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String metadata = trackName + " (";
          if (hasAlbum)
          {
            metadata = metadata + album;
            if (hasArtist) {
              metadata = metadata + ", " + artist;
            }
            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          }
          else if (hasArtist)
          {
            metadata = metadata + artist;
            if (hasYear) {
              metadata = metadata + ", " + year;
            }
          }
          else if (hasYear)
          {
            metadata = metadata + year;
          }
          trackName = metadata + ")";
        }
        // Remote items also get their URI, separated by a space, so the shared text contains the
        // stream or file address.
        if (item.isRemote())
        {
          if (trackName.length() > 0) {
            trackName = trackName + " ";
          }
          trackName = trackName + item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Asks Audio414862_PlaylistManager to load the saved playlist file. The answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMS limits how old the saved copy may
   * be; onCreate passes 0 or one day, and onRestart passes one day.
   */
  private void requestPlaylistLoad(long maxAgeMS)
  {
    Intent loadIntent = new Intent("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.action.LOAD", null, this, Audio414862_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio414862_playlist.json");
    loadIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(loadIntent);
  }

  /**
   * SHUFFLE keeps the current drawable and only changes the tint to active. SEQUENTIAL resets the
   * drawable and tints it inactive. The default branch applies its own tint and returns, skipping
   * the shared tint after the switch.
   */
  private void updateShuffleIndicator(Playlist.PlaylistOrder order)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      int indicatorColor;
      switch (order)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorColor = this.inactiveColor;
          break;
        case SHUFFLE:
          indicatorColor = this.activeColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Enum.valueOf either returns a constant or throws IllegalArgumentException, so while
   * preferences are available the order is non-null. The playlist, service and SEQUENTIAL
   * fallbacks apply when getPrefs yields null. A stored name that is not a PlaylistOrder constant
   * throws.
   */
  private Playlist.PlaylistOrder getShuffleMode()
  {
    Playlist.PlaylistOrder order = null;
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      order = Playlist.PlaylistOrder.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }
    if (order == null)
    {
      if (this.playlist != null) {
        return this.playlist.order;
      }
      if (this.audioService != null) {
        return this.audioService.getPlaylistOrder();
      }
      order = Playlist.PlaylistOrder.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Applies the order to the shown playlist and to the service's playlist, reshuffling when
   * shuffle turns on. The choice is then stored under PLAYLIST_MODE, and a non-empty msg is shown
   * as a toast.
   */
  private void setShuffleMode(Playlist.PlaylistOrder order, String msg)
  {
    if (this.playlist != null)
    {
      this.playlist.order = order;
      if (order == Playlist.PlaylistOrder.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist activePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (activePlaylist != null)
    {
      activePlaylist.order = order;
      // The service playlist is reshuffled only when no playlist is shown or its order differs
      // from the shown one. When both are the same object, the first shuffle already changed it
      // and it is not shuffled twice.
      if ((order == Playlist.PlaylistOrder.SHUFFLE) && ((this.playlist == null) || (!activePlaylist.hasSameOrder(this.playlist)))) {
        activePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(order);
    SharedPreferences pref = getPrefs();
    if (pref != null)
    {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", order.name());
        // commit writes to disk synchronously on this thread before returning.
        edit.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * Same lookup order as getShuffleMode, with the REPEAT_MODE key and OFF as default. An unknown
   * stored name throws from valueOf.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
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
   * ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
   * tinted active. The colorPrimary filter set for ALL_TRACKS is followed by the activeColor
   * filter after the switch, which is the one that remains.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int indicatorColor;
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorColor = this.inactiveColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorColor = this.activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          indicatorColor = this.activeColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to the shown playlist, updates the icon, and stores it
   * under REPEAT_MODE. A non-empty msg is shown as a toast. onClick cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences pref = getPrefs();
    if (pref != null)
    {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * Both buttons go to the same listener, which tells them apart by its which argument. Back or a
   * touch outside the dialog goes to cancelListener.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First step for a sound setting when WRITE_SETTINGS is missing. The request is stored, then the
   * user is asked before the system settings screen opens. Positive launches that screen with
   * request code 50, and onActivityResult continues from there. Negative, other buttons and cancel
   * clear the pending pair.
   */
  private void requestWriteSettingsThenSetRingtone(final int type, final int selectedIndex)
  {
    this.pendingRequestType = type;
    this.pendingTrackIndex = selectedIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          // Only the positive button leaves the pending request for onActivityResult.
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen show this app's own toggle.
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev391844.app447748"));
            Audio414862.this.startActivityForResult(settingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            Audio414862.this.pendingRequestType = -1;
            Audio414862.this.pendingTrackIndex = -1;
            break;
          default:
            Audio414862.this.pendingRequestType = -1;
            Audio414862.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio414862.this.pendingRequestType = -1;
        Audio414862.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Storage step of a sound setting. If WRITE_EXTERNAL_STORAGE is missing, the rationale is shown
   * first when Android asks for one, otherwise the permission is requested directly; the request
   * stays pending and onRequestPermissionsResult finishes it. With the permission granted, the
   * sound is set at once and the pair is cleared.
   */
  private void requestStorageThenSetRingtone(int type, int selectedIndex)
  {
    this.pendingRequestType = type;
    this.pendingTrackIndex = selectedIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored type becomes the request code, matching cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio414862.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio414862.this.pendingRequestType);

                break;
              case DialogInterface.BUTTON_NEGATIVE:
                Audio414862.this.pendingRequestType = -1;
                Audio414862.this.pendingTrackIndex = -1;
                break;
              default:
                Audio414862.this.pendingRequestType = -1;
                Audio414862.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio414862.this.pendingRequestType = -1;
            Audio414862.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
      // Returns with the request still pending, since the answer arrives later in a callback.
      return;
    }
    // Menu types 1, 2 and 3 map to the RingtoneManager types ringtone, notification and alarm.
    switch (type)
    {
      case 1:
        setRingtoneOfType(selectedIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneOfType(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneOfType(selectedIndex, RingtoneManager.TYPE_ALARM);
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Exactly one of play and pause is visible when both exist. Pause shows only when the caller
   * reports playing and the service plays this screen's playlist, so playback of another playlist
   * shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showingPause = (isPlaying) && (isPlayingCurrent());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showingPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (showingPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks the path that the cache service maps the name to. The result is false without a bound
   * cache service or for a null or empty name.
   */
  private boolean cachedFileExists(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getFilePath(path)).exists());
  }

  /**
   * True for any non-null value that differs from the last stored lastBadStreamUrl.
   */
  private boolean isDifferentFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadStreamUrl));
  }

  /**
   * statusText is stored before the view lookup, so the text is kept for the saved state even when
   * the view is missing.
   */
  private void setTrackTitle(String txt)
  {
    this.statusText = txt;
    if (this.trackTitleText == null) {
      this.trackTitleText = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(txt);
    }
  }

  /**
   * The elapsed-time view is looked up on first use; the blinker also depends on this reference.
   */
  private void setCurrentTimeText(String txt)
  {
    if (this.currentTimeText == null) {
      this.currentTimeText = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(txt);
    }
  }

  /**
   * The total-time view is looked up on first use and skipped if the layout lacks it.
   */
  private void setTotalTimeText(String txt)
  {
    if (this.totalTimeText == null) {
      this.totalTimeText = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeText != null) {
      this.totalTimeText.setText(txt);
    }
  }

  /**
   * One Toast is reused so rapid messages replace each other instead of queueing.
   */
  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(msg);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no text colour was supplied, so the active colour is resolved from the toolbar theme
   * if one is set. The inactive colour defaults to the active one unless the theme gives one.
   */
  private void applyToolbarColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      // Without a toolbar theme, activeColor keeps its earlier value.
      if (toolbarTheme != 0)
      {
        textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
        this.activeColor = textColor;
      }
    }
    else
    {
      this.activeColor = textColor;
    }
    // The inactive colour starts equal to the active one. With a toolbar theme, that theme's
    // secondary text colour replaces it, and the active colour is passed as its fallback.
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme), this.activeColor);
    }
    // Play, pause, previous, next, title and times get the active colour. Shuffle and repeat start
    // inactive until their indicator methods retint them from the stored modes.
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }
    button = (ImageView)findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.activeColor);
    }
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
   * live stream, and for ringtones a phone radio. The first failure shows a long toast. If all
   * pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   * Example: choosing a live stream as alarm toasts unable_to_set_live_stream with the alarm
   * label.
   */
  private void setRingtoneOfType(int selectedIndex, final int type)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    } else if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      AudioItem item = null;
      if (this.playlist.isValidIndex(selectedIndex)) {
        item = this.playlist.getItem(selectedIndex);
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else if (item.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
      } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      } else {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
    }
  }

  /**
   * The type must be RingtoneManager's ringtone, notification or alarm type. Any other value throws.
   */
  private String ringtoneTypeLabel(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }


  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds the service through serviceReference, whose get can yield null. audioService is
      // checked before every use below.
      ServiceBinder binder = (ServiceBinder)service;
      // serviceBound is set even if the reference came back null.
      Audio414862.this.audioService = ((AudioService)binder.serviceReference.get());
      Audio414862.this.serviceBound = true;
      // The controls are synced first, then the playlists are reconciled below. Indicators are
      // refreshed at the end from the stored modes.
      Audio414862.this.bindPlayerUi();
      // A service that is paused on this playlist resumes blinking of the elapsed time.
      if ((Audio414862.this.audioService != null) && (Audio414862.this.isPlayingCurrent()) && (Audio414862.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (Audio414862.this.textBlinker != null) {
          Audio414862.this.textBlinker.start();
        }
      }
      // Reconciles the playlists. A non-empty service playlist that isSameAs the shown one is
      // adopted, so both sides share one object and the service's position. An empty or missing
      // one is replaced by the shown playlist. A different non-empty playlist is left playing
      // untouched.
      if ((Audio414862.this.playlist != null) && (Audio414862.this.audioService != null))
      {
        Playlist activePlaylist = Audio414862.this.audioService.getPlaylist();
        if ((activePlaylist != null) && (activePlaylist.size() != 0))
        {
          if (Audio414862.this.playlist.isSameAs(activePlaylist))
          {
            Audio414862.this.playlist = activePlaylist;
            // Retries are cleared and auto-resume is turned off whenever the playlist is adopted
            // or handed over here.
            Audio414862.this.audioService.retryCount = 0;
            Audio414862.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio414862.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(activePlaylist);
            }
          }
        }
        else
        {
          Audio414862.this.audioService.setPlaylist(Audio414862.this.playlist);
          Audio414862.this.audioService.retryCount = 0;
          Audio414862.this.audioService.setAutoResume(false);
        }
        // A pending launch request is played now that the service exists. autoPlayTrack takes
        // precedence over autoPlayPending, which plays track 0. Both are cleared so that the
        // request runs once.
        if (Audio414862.this.autoPlayTrack >= 0)
        {
          Audio414862.this.playTrackAt(Audio414862.this.autoPlayTrack);
          Audio414862.this.autoPlayTrack = -1;
          Audio414862.this.autoPlayPending = false;
        }
        else if (Audio414862.this.autoPlayPending)
        {
          Audio414862.this.playTrackAt(0);
          Audio414862.this.autoPlayPending = false;
        }
      }
      Audio414862.this.updateShuffleIndicator(Audio414862.this.getShuffleMode());
      Audio414862.this.updateRepeatIndicator(Audio414862.this.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio414862.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // Same binder pattern as the player connection.
      Audio414862.this.audioCacheService = ((AudioCacheService)serviceBinder.serviceReference.get());
      Audio414862.this.cacheBound = true;
      // The cache service is given its data file names right after connecting.
      Audio414862.this.audioCacheService.selectFile("audio_cache.dat");
      Audio414862.this.audioCacheService.preload("Audio414862_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      Audio414862.this.cacheBound = false;
      // The pending info task reference is dropped together with the cache binding.
      Audio414862.this.pendingInfoTask = null;
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  private static String analyticsEventName()
  {
    // Lower-cases the activity type and adds "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio414862_activity_title);
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetRingtone.
    // The result code is not used; canWriteSettings is checked again instead. When granted, the
    // stored request moves on to the storage step, otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          requestStorageThenSetRingtone(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Routes the transport buttons and the shuffle and repeat indicators. All of them were
   * registered with this listener in onCreate.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    switch (v.getId())
    {
      // Play first hands the shown playlist to the service, then starts it with the playlist's
      // current index. So play starts the track selected in the list even when the service was on
      // another playlist. The index is 0 when no playlist exists.
      case R.id.play:
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      // Pause and stop send the service's action whatever playlist it is playing.
      case R.id.pause:
        if (this.audioService != null)
        {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        break;
      // When this playlist is playing, previous goes to the service. Otherwise only the list's
      // selection moves back and nothing starts playing.
      case R.id.prev:
        if (isPlayingCurrent())
        {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(prevIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Same split as previous, with a MANUAL advance when the service is not playing this list.
      case R.id.next:
        if (isPlayingCurrent())
        {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(nextIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast with the
      // new state.
      case R.id.indicator_shuffle:
        Playlist.PlaylistOrder shuffle = getShuffleMode();
        if (shuffle == Playlist.PlaylistOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
        break;
    }
  }

  @Override
  public void onItemClick(int selectedIndex)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (selectedIndex < 0) {
      return;
    }
    playTrackAt(selectedIndex);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu. Item ids carry the track index and group ids the action: 6
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the
   * same way. The ringtone entry appears only on devices with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int selectedIndex)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(selectedIndex))) {
      return;
    }
    AudioItem item = this.playlist.getItem(selectedIndex);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      // Without an item, the menu gets a generic title and no info entry, but the sound and share
      // entries are still added.
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneEnabled) && (hasTelephony())) {
      menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationEnabled) {
      menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmEnabled) {
      menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareEnabled) {
      menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    Intent shareIntent = null;
    // The item id is the track index set by onCreateItemContextMenu; an id of -1 carries no index
    // and goes to the superclass.
    int selectedIndex = menuItem.getItemId();
    if (selectedIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info stores the item and opens the progress dialog 3, whose onPrepareDialog starts the
    // fetch. The menu is consumed even without a playlist or item.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(selectedIndex);
        if (item != null)
        {
          item.type.isLiveStream();
          this.pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Sound entries pass through two permission steps, WRITE_SETTINGS and then storage. Each
      // step goes straight on when its permission is already granted.
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSetRingtone(1, selectedIndex);
          } else {
            requestWriteSettingsThenSetRingtone(1, selectedIndex);
          }
        }
        break;
      case 2:
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSetRingtone(2, selectedIndex);
          } else {
            requestWriteSettingsThenSetRingtone(2, selectedIndex);
          }
        }
        break;
      case 3:
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSetRingtone(3, selectedIndex);
          } else {
            requestWriteSettingsThenSetRingtone(3, selectedIndex);
          }
        }
        break;
      // Share sends the text from buildTrackDescription through ACTION_SEND. A missing playlist or
      // item shows a toast instead.
      case 4:
        if (this.shareEnabled)
        {
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(selectedIndex);
            if (item != null)
            {
              String msg = buildTrackDescription(item);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppResources.getText(this, this.appNameResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      // Downloads a track and plays it afterwards. A PendingIntent to AudioService carrying the
      // index, playlist id, manager prefix, title, and a nested PendingIntent that reloads the
      // playlist file is passed as the autoplay callback. Live streams and items that are not
      // downloadable are skipped.
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(selectedIndex);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            // Each PendingIntent gets a fresh IdGenerator request code, so one does not replace
            // another with an equal intent.
            int pendingId = IdGenerator.next();
            Playlist playlistToSave = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev391844.app447748.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", selectedIndex);
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
            if (playlistToSave != null) {
              playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_ID", playlistToSave.id);
            }
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_MANAGER_PREFIX", Audio414862_PlaylistManager.getPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TITLE", title);
            }
            Intent loadIntent = Audio414862_PlaylistManager.createLoadIntent(this, "Audio414862_playlist.json");
            playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
            // If the PendingIntent cannot be created, a toast is shown and the download is not
            // started.
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With a bound cache service the download is requested directly. Otherwise the service
            // is started with a DOWNLOAD intent that carries the same autoplay request.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(item.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(intent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Queues a download without autoplay, by the same direct-or-intent route.
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(selectedIndex);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.enqueueDownload(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      // Cancelling a download needs the bound cache service; without it the menu is consumed with
      // no effect.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem item = this.playlist.getItem(selectedIndex);
          if (item != null)
          {
            this.audioCacheService.cancelDownload(item.uri);
          }
        }
        return true;
      // Both groups play the chosen track like a row tap.
      case 14:
      case 15:
        playTrackAt(selectedIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the chosen row is the service's current track on this
      // playlist. For other rows the menu is consumed with no effect.
      case 16:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean isCurrentTrack = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(selectedIndex))) {
            isCurrentTrack = true;
          }
          if (isCurrentTrack)
          {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(pauseIntent);
            return true;
          }
        }
        return true;
      case 17:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean isCurrentTrack = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(selectedIndex))) {
            isCurrentTrack = true;
          }
          if (isCurrentTrack)
          {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
            return true;
          }
        }
        return true;
      // Rewinds a row. For the current track the player seeks to 0 and the stored cache progress
      // is reset; for other rows only the cache progress is reset, which needs the cache service.
      // The list is redrawn when something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean updated = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(selectedIndex)))
          {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
            }
            updated = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);

            updated = true;
          }
          if (updated)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      // Deletes the cached copy, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(selectedIndex);
          if (item != null) {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCached(item.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
    // Groups 1 to 4 end here and report the item handled, including when their feature flag is
    // off.
    return true;
  }

  /**
   * Named preferences that hold the shuffle and repeat settings. They are separate from
   * getPreferences, which stores this activity's list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Starts an expansion by the manager. A playlist with the path, automatic origin, stored modes
   * and this class name is set as the manager's current playlist, and the resource array ids tell
   * it where the tracks come from. SAVE_AFTER_EXPANDING writes the result to the playlist file,
   * and PLAYLIST_EXPANDED later hides the progress shown here.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414862_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.path = "Audio414862/playlist_447748_391844_414862";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.order = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio414862_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414862_track_files);
    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414862_track_titles);
    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414862_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414862_track_types);

    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio414862_playlist.json");
    expandIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshItem();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled false lets the superclass also see the item. The shuffle entries are passed on every
    // time, and the repeat entries when no playlist exists.
    boolean handled = true;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The scroll position is saved before expanding again, so refreshList can return to it.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
        break;
      // Share text. Before the player is prepared it describes the list's current item. After that
      // it uses the now-playing text unless that equals no_track, plus the URI of a remote current
      // item. An empty result falls back to listening_to with the app name.
      case R.id.share:
      {
        String msg = "";
        if ((this.audioService == null) || (!this.audioService.isPrepared()))
        {
          if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            msg = buildTrackDescription(this.playlist.getCurrentItem());
          }
        }
        else
        {
          String name = this.audioService.getNowPlayingText();
          if ((name != null) && (name.length() > 0))
          {
            String noTrackText = getString(R.string.no_track);
            if (!name.equals(noTrackText)) {
              msg = getString(R.string.listening_to, name);
            }
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote()))
          {
            if (msg.length() > 0) {
              msg = msg + " ";
            }
            msg = msg + currentItem.uri;
          }
        }
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppResources.getText(this, this.appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        startActivity(intent);
        break;
      }
      default:
        handled = false;
    }
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown, so they
   * follow changes made through the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.PlaylistOrder order = getShuffleMode();
        int selectId = order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem selectItem = subMenu.findItem(selectId);
        if (selectItem != null) {
          selectItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectId;
        switch (repeatMode)
        {
          case ONE_TRACK:
            selectId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectId = R.id.repeat_mode_all;
            break;
          default:
            selectId = R.id.repeat_mode_off;
        }
        MenuItem selectItem = subMenu.findItem(selectId);
        if (selectItem != null) {
          selectItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced onto the action bar with its icon when enabled and removed otherwise.
    if (this.shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a progress request made earlier
    // is replayed now that the item exists.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressStartPending) {
        updateRefreshItem();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track-info alert and dialog 3 the indeterminate progress shown while info is
    // fetched. Both are managed dialogs, so the activity shows and prepares them again after
    // recreation.
    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the alert dialog hosts the view.
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Closing the dialog either way clears showingTrackInfo, so it is not saved as
            // showing.
            Audio414862.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio414862.this.showingTrackInfo = false;
          }
        });
        return builder.create();
      case 3:
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch, forgets the item, and removes the
            // dialog so it is not restored.
            if (Audio414862.this.pendingTask != null)
            {
              Audio414862.this.pendingTask.cancel(true);
              Audio414862.this.pendingTask = null;
              Audio414862.this.pendingItem = null;
              Audio414862.this.removeDialog(3);
            }
          }
        });
        return dlg;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, each optional field (artist, album, year, stream status, description) shows
    // its heading, line and text only when non-empty. For dialog 3, the fetch for pendingItem
    // starts here, so it restarts each time the progress dialog is prepared, including after
    // recreation.
    if ((id == 2) && (this.showingTrackInfo) && (this.trackInfoView != null))
    {
      TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleView != null)
      {
        String titleText = this.trackInfoTitle;
        // A missing title shows the track_has_no_title string.
        if ((titleText == null) || (titleText.length() <= 0)) {
          titleText = getString(R.string.track_has_no_title);
        }
        titleView.setText(titleText);
      }
      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (descText != null)
        {
          descText.setText(this.trackInfoDescription);
          descText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          // The scroll is posted so that it runs after the description text has been laid out and
          // the content has its height.
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo(0, Audio414862.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (descText != null) {
          descText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts a fetch that fits the item. Live streams use MetadataTask, assets
      // AssetInfoTask and other items RemoteMetadataTask. Live results come back through
      // showTrackInfo, the others through Audio414862_TrackInfoCallback.
      final AudioItem item = this.pendingItem;
      // The fetch depends on the item: live streams use MetadataTask, assets AssetInfoTask, and
      // all other items RemoteMetadataTask.
      if (item != null) {
        if (item.type.isLiveStream())
        {
          // A live stream whose URI equals lastBadStreamUrl skips the network and shows empty metadata.
          if (isDifferentFromLastBad(item.uri))
          {
            this.pendingItem = item;
            MetadataTask.ItemCallback callback = new Audio414862_MetadataCallback(this, item);
            MetadataTask task = new MetadataTask(callback);
            this.pendingTask = task;
            task.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          this.pendingItem = item;
          InfoCallback callback = new Audio414862_TrackInfoCallback(this, item);
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(callback);
            this.pendingTask = task;
            try
            {
              // Asset names are relative to the playlist folder when there is one. Example: folder
              // "tracks" and uri "a.mp3" open "tracks/a.mp3".
              String name = item.uri;
              String folder = this.playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                name = folder + "/" + name;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(name);
              task.execute(new AssetFileDescriptor[] { descriptor });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              // If the asset cannot be opened, the pending state is cleared and the item runnable
              // is posted in place of a task result.
              this.pendingTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio414862_ItemInfoRunnable(this, item));
              }
            }
          }
          else
          {
            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            this.pendingTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Audio414862_TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Fresh track info starts at the top of the dialog, as showTrackInfo does.
   */
  void refreshTrackInfo()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Receives live-stream metadata, clears the pending fetch, and posts the dialog switch to the
   * handler: dialog 3 is removed and dialog 2 is shown. For null or empty metadata only the item's
   * title is shown. Otherwise the song title is appended after a blank line, and the stream field
   * lists status, listeners, peak, maximum and bitrate on separate lines.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Audio414862.this.removeDialog(3);
          String shoutcastInfo = "";
          if ((metadata == null) || (metadata == TrackMetadata.empty()))
          {
            Audio414862.this.trackInfoTitle = item.title;
          }
          else
          {
            String separator = System.getProperty("line.separator");
            String info = item.title;
            if (metadata.getSongTitle().length() > 0) {
              info = info + separator + separator + metadata.getSongTitle();
            }
            Audio414862.this.trackInfoTitle = info;
            // A status of 0 reads as offline, any other value as online.
            String status = metadata.status != 0 ? Audio414862.this.getString(R.string.metadata_status_online) : Audio414862.this.getString(R.string.metadata_status_offline);
            shoutcastInfo = status + separator + Audio414862.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator + Audio414862.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator + Audio414862.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator + Audio414862.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
          }
          Audio414862.this.trackInfoShoutcast = shoutcastInfo;

          // Artist, album and year are emptied, so their rows are hidden for live streams, and the
          // description comes from the item.
          Audio414862.this.trackInfoArtist = "";
          Audio414862.this.trackInfoAlbum = "";
          Audio414862.this.trackInfoYear = "";
          Audio414862.this.trackInfoDescription = item.description;
          // Fresh info opens scrolled to the top.
          Audio414862.this.trackInfoScrollY = 0;
          Audio414862.this.showingTrackInfo = true;
          Audio414862.this.showDialog(2);
          Audio414862.this.isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the sound types from requestStorageThenSetRingtone, and a grant
    // sets that sound for the stored track. Other codes go to the superclass.
    switch (requestCode)
    {
      case 1:
        // An empty result array means the request was interrupted and is treated as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending pair is cleared after every result, whether granted, denied or handled by the
    // superclass.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void setContentView()
  {
    // Inflates the audio_main layout that onCreate then fills with controls and the list.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackground, int toolbarPrimaryText)
  {
    // -1 means no swatch background, and the controls keep their current background. The text
    // colour is passed on unchanged, and -1 there makes applyToolbarColors use the toolbar theme.
    if (toolbarBackground != -1)
    {
      this.toolbarColor = toolbarBackground;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(toolbarPrimaryText);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the info fetch, dialog text and scroll position, progress flags, expandability and
    // status text. onCreate reads them back under the same keys, so a key renamed here must be
    // renamed there too.
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadStreamUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate restores 0.
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean showingInfo = false;

    super.onCreate(savedInstanceState);

    // Local broadcasts from the player, ringtone and playlist services arrive through this
    // manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio414862_activity_title);
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      // The music controls are inflated from a ViewStub. If inflation yields nothing, the stub is
      // hidden.
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // Listeners are attached once here. Each button is optional in the layout and skipped when
    // missing.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // The list is set up before any playlist exists; refreshList attaches the adapter later.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppResources.getAppNameResId(this);
    }
    if (savedInstanceState != null)
    {
      // Restores the info dialog, the fetch and the status text.
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingInfo;
      this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A restored pending fetch also counts as showing info for the load decision below.
      if (this.pendingItem != null) {
        showingInfo = true;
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
        setTrackTitle(this.statusText);
      }
      this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent launchIntent = getIntent();
    if (launchIntent != null)
    {
      // AutoPlayTrack asks to play a track. It waits in autoPlayTrack until the service and the
      // playlist both exist.
      this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // If the manager is already busy, its broadcast will deliver the playlist, so no new load
    // starts. Only the flags are worked out, from resources on a fresh start, and progress is
    // shown again while an expansion runs.
    if (!Audio414862_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio414862_track_types, R.array.Audio414862_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long maxAgeMS;

        // A restored track-info dialog forces a reload with a maximum age of 0. Otherwise a saved
        // playlist younger than a day is accepted.
        if ((this.showingTrackInfo) || (showingInfo))
        {
          maxAgeMS = 0L;
        }
        else
        {
          maxAgeMS = DateUtils.DAY_IN_MILLIS;
        }
        requestPlaylistLoad(maxAgeMS);
      }
      else
      {
        // A fixed playlist is built straight from the resource arrays with the stored modes and
        // shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio414862/playlist_447748_391844_414862";
        builder = builder.fromResources(this, R.array.Audio414862_track_files, R.array.Audio414862_track_titles, R.array.Audio414862_track_descriptions, R.array.Audio414862_track_types);
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        this.playlist = builder.build();

        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio414862_track_types, R.array.Audio414862_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio414862_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Rotation is recorded when a default display is available.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take colours from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected void onStart()
  {
    // Binds the player at most once per start, registers the three local receivers, and syncs the
    // controls. The bind intent carries the START action, and BIND_AUTO_CREATE creates the service
    // if it is not running.
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev391844.app447748.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev391844.app447748.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev391844.app447748.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Syncs the controls with whatever service reference is held. onServiceConnected syncs again
    // once the binding completes.
    bindPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio414862_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // bindRequested is part of the check because the binding exists as soon as bindService is
    // called, before onServiceConnected has run.
    if (this.serviceBound || this.bindRequested)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are cleared so the next update looks them up again, and any refresh progress is
    // hidden.
    this.trackTitleText = null;
    this.seekBar = null;
    hideRefreshItem();
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void onDestroy()
  {
    // Cancels a running info fetch and drops the item and service references.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;

    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and current track are saved each time the screen leaves the foreground.
    savePlaylistPosition();
    this.retainingConfig = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // When coming back from stopped, an expandable playlist is refreshed from the manager:
    // expanded again if its last status was EXPANDED, or reloaded with a one-day limit if it was
    // SAVED. Other statuses change nothing.
    if (this.playlistExpandable)
    {
      AdLoader.refresh();

      PlaylistStatus status = Audio414862_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Retries the ad load in the same container used by onCreate.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks recreation for a configuration change; the next onPause clears the mark.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Background pass over the playlist that brings cache entries in line with the cache settings
   * and with what the player is doing. It returns whether anything changed, so onPostExecute can
   * redraw the list. The activity field must be set before execute, since doInBackground
   * dereferences it.
   */
  final class CacheSyncTask
  extends AsyncTask
  {
    Audio414862 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean keepFiles = CacheSettings.isCachingEnabled();
        boolean doQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // With a service, a current item is taken only when it plays this playlist; otherwise
          // currentItem is AudioItem.empty().
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylist) {
            currentItem = this.activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int trackCount = this.activity.playlist.size();
          // The loop stops early when cancelled, as onStop does.
          for (int t = 0; (t < trackCount) && (!isCancelled()); t++)
          {
            AudioItem item = this.activity.playlist.getItem(t);
            if (item != null)
            {
              String source = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              // For entries the cache service reports, pinning follows the keep-files setting. A
              // pinned entry is unpinned when caching is off or its file is gone. A downloaded,
              // unpinned entry is pinned when its file exists and caching is on, and reset to NONE
              // otherwise.
              if (this.activity.audioCacheService.isDownloading(source))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(source);
                if (cacheItem.pinned)
                {
                  if (!((keepFiles) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setPinned(source, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((keepFiles) && (this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setPinned(source, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState currentState = cacheItem.state;
                // Queued entries are enqueued again when auto-download is on. PLAYING or STREAMING
                // entries that are not the current track of this playlist are marked STOPPED.
                if ((doQueuedDownloads) && (currentState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.enqueueDownload(item.uri);
                  }
                }
                else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) && (
                        (!isCurrentPlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED when paused. In any other player state it is left unchanged.
              if ((isCurrentPlaylist) && (isCurrent))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setState(source, newState);

                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the pinning rules apply, since no track is current.
          int trackCount = this.activity.playlist.size();
          for (int t = 0; (t < trackCount) && (!isCancelled()); t++)
          {
            AudioItem item = this.activity.playlist.getItem(t);
            if (item != null)
            {
              String source = item.uri;
              if (this.activity.audioCacheService.isDownloading(source))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(source);
                if (cacheItem.pinned)
                {
                  if ((keepFiles) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setPinned(source, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((keepFiles) && (this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setPinned(source, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for a finished pass that changed something.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver
  extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev391844.app447748.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Updates the controls from player broadcasts while the service plays this screen's playlist.
   * Broadcasts about any other playlist are dropped before the action is examined.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio414862.this.isPlayingCurrent()) {
        return;
      }
      if ("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED".equals(action))
      {
        String stateValue = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);

        // valueOf throws for a null or unknown state name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
        switch (playbackState)
        {
          // Playing resyncs the whole UI, which also restarts the progress polling, and stops the
          // blink.
          case Playing:
            Audio414862.this.bindPlayerUi();
            Audio414862.this.updatePlayPauseButtons(true);
            Audio414862.this.stopTextBlink();
            break;
          // Paused shows the play button and starts blinking the elapsed time.
          case Paused:
            Audio414862.this.updatePlayPauseButtons(false);
            if (Audio414862.this.textBlinker != null) {
              Audio414862.this.textBlinker.start();
            }
            break;
          // Stopped resets the position and clears the title unless it already reads no_track.
          case Stopped:
            if (Audio414862.this.seekBar == null) {
              Audio414862.this.seekBar = ((SeekBar)Audio414862.this.findViewById(R.id.seekbar));
            }
            if (Audio414862.this.seekBar != null) {
              Audio414862.this.seekBar.setProgress(0);
            }
            Audio414862.this.setCurrentTimeText("0:00");
            Audio414862.this.updatePlayPauseButtons(false);
            Audio414862.this.stopTextBlink();
            if ((Audio414862.this.statusText != null) && (!Audio414862.this.statusText.equals(Audio414862.this.getString(R.string.no_track))))
            {
              Audio414862.this.setTrackTitle("");
            }
            break;
          // Preparing shows the now-playing text and the pause button and resets the position.
          case Preparing:
            if (Audio414862.this.audioService != null) {
              Audio414862.this.setTrackTitle(Audio414862.this.audioService.getNowPlayingText());
            }
            Audio414862.this.updatePlayPauseButtons(true);
            Audio414862.this.stopTextBlink();
            if (Audio414862.this.seekBar != null) {
              Audio414862.this.seekBar.setProgress(0);
            }
            Audio414862.this.setCurrentTimeText("0:00");
        }
        RecyclerView.Adapter adapter = Audio414862.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio414862.this.seekBar != null)
        {
          // A missing position extra reads as 0.
          int seekPos = intent.getIntExtra("com.mivorio.dev391844.app447748.extra.SEEK_POSITION", 0);
          Audio414862.this.seekBar.setProgress(seekPos);
          Audio414862.this.setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String value = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped with a title other than no_track, incoming text
        // is replaced by an empty title.
        if ((value == null) || (value.length() == 0))
        {
          Audio414862.this.setTrackTitle(Audio414862.this.getString(R.string.no_track));
        }
        else
        {
          if ((Audio414862.this.audioService != null) && (Audio414862.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio414862.this.statusText != null) && (!Audio414862.this.statusText.equals(Audio414862.this.getString(R.string.no_track)))) {
            value = "";
          }
          Audio414862.this.setTrackTitle(value);
        }
      }
      else if ((!"com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev391844.app447748.broadcast.ERROR".equals(action)))
      {
        String msg = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          Audio414862.this.setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist with
   * the stored modes, attach it to the service and redraw. NOT_LOADED starts an expansion, SAVED
   * is ignored, and ERROR hides progress after a failed expansion.
   */
  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean samePlaylist;
      if ("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // samePlaylist is computed before the shown playlist is replaced, so it tells whether the
        // service had no playlist or was on the old copy of this list. Only then is the new copy
        // forced onto the service below.
        samePlaylist = (Audio414862.this.audioService != null) && ((Audio414862.this.audioService.getPlaylist() == null) || (Audio414862.this.audioService.getPlaylist().isSameAs(Audio414862.this.playlist)));

        Playlist.RepeatMode repeatMode = Audio414862.this.getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = Audio414862.this.getShuffleMode();
        Playlist playlistFromManager = Audio414862_PlaylistManager.getCurrentPlaylist();
        if (playlistFromManager != null)
        {
          Audio414862.this.playlist = playlistFromManager;
          Audio414862.this.playlist.repeatMode = repeatMode;
          Audio414862.this.playlist.order = shuffleMode;
          Audio414862.this.attachPlaylistToService(Audio414862.this.playlist);
          Audio414862.this.refreshList();

          Audio414862.this.updateShuffleIndicator(Audio414862.this.getShuffleMode());
          Audio414862.this.updateRepeatIndicator(Audio414862.this.getRepeatMode());

          // The loaded playlist, now carrying the current modes, is written back through the
          // manager.
          Audio414862.this.savePlaylist();

          if (samePlaylist)
          {
            Audio414862.this.audioService.setPlaylist(Audio414862.this.playlist);
            Audio414862.this.audioService.retryCount = 0;
          }
          // Only a load resyncs the controls and the blink; an expansion leaves them as they are.
          Audio414862.this.bindPlayerUi();
          if ((Audio414862.this.audioService != null) && (Audio414862.this.isPlayingCurrent()) && (Audio414862.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (Audio414862.this.textBlinker != null) {
              Audio414862.this.textBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio414862.this.expandPlaylist();
      }
      else if ("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        samePlaylist = (Audio414862.this.audioService != null) && ((Audio414862.this.audioService.getPlaylist() == null) || (Audio414862.this.audioService.getPlaylist().isSameAs(Audio414862.this.playlist)));

        Playlist.RepeatMode repeatMode = Audio414862.this.getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = Audio414862.this.getShuffleMode();
        Playlist playlistFromManager = Audio414862_PlaylistManager.getCurrentPlaylist();
        if (playlistFromManager != null)
        {
          Audio414862.this.playlist = playlistFromManager;
          Audio414862.this.playlist.repeatMode = repeatMode;
          Audio414862.this.playlist.order = shuffleMode;
          Audio414862.this.attachPlaylistToService(Audio414862.this.playlist);
          Audio414862.this.refreshList();

          Audio414862.this.updateShuffleIndicator(Audio414862.this.getShuffleMode());
          Audio414862.this.updateRepeatIndicator(Audio414862.this.getRepeatMode());

          if (samePlaylist)
          {
            Audio414862.this.audioService.setPlaylist(Audio414862.this.playlist);
            Audio414862.this.audioService.retryCount = 0;
          }
        }
        // Progress is hidden even when the manager returned no playlist.
        Audio414862.this.hideRefreshItem();
      }
      else if (!"com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String status = intent.getStringExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS");
          if (status != null)
          {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus)
            {
              case ERROR_EXPANDING:
                Audio414862.this.hideRefreshItem();
                break;
              case ERROR_LOADING:
              case ERROR_SAVING:
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track selected when the
   * service is already playing an equivalent playlist.
   */
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist activePlaylist = this.audioService.getPlaylist();
      if (activePlaylist != null)
      {
        Playlist.sync();
        // When the service's playlist does not match the shown one but isSameAs the new one, the
        // service's position is carried over. Its own index is kept if it still points at the
        // current item; otherwise the current item is searched in the new list, first by item and
        // then by URI. A service on an unrelated playlist returns early and is left alone.
        if (!activePlaylist.matches(this.playlist))
        {
          if (!activePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int playerIndex = activePlaylist.getCurrentIndex();
          if ((playerIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(playerIndex), this.audioService.getCurrentItem())))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              playerIndex = newPlaylist.indexOf(current);
              if (playerIndex == -1) {
                playerIndex = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              playerIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(playerIndex)) {
            newPlaylist.setCurrentIndex(playerIndex);
          }
        }
        // The new playlist records the player's state, which savePlaylistPosition later stores.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Polls the position once a second while playing, rescheduling itself through the seek bar.
      // It stops once the service is no longer playing or onStop has cleared the seek bar.
      if (Audio414862.this.audioService != null) {
        if (Audio414862.this.seekBar != null)
        {
          int seekPos = Audio414862.this.audioService.getCurrentPosition();
          if (seekPos != -1)
          {
            Audio414862.this.seekBar.setProgress(seekPos);
            Audio414862.this.setCurrentTimeText(TimeFormatter.format(seekPos));
          }
          else
          {
            // -1 is passed to the bar unchanged; ProgressBar clamps it to 0.
            Audio414862.this.seekBar.setProgress(seekPos);
            Audio414862.this.setCurrentTimeText("0:00");
          }
          if (Audio414862.this.audioService.isPlaying()) {
            Audio414862.this.seekBar.postDelayed(Audio414862.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev391844.app447748.Audio414862.PlaylistManager.action.SAVE", null, this, Audio414862_PlaylistManager.class);

    saveIntent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio414862_playlist.json");
    // The manager reads the playlist from its static current slot, so the slot is set before the
    // SAVE service starts.
    Audio414862_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  private void savePlaylistPosition()
  {
    // Stores, in this activity's own preferences, the first fully visible row for refreshList to
    // scroll back to, plus the playlist's player state and current index.
    if (this.layoutManager != null)
    {
      // When no row is fully visible, for example with an empty list, the list is restored to
      // the top.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
          edit.putInt("listIndex", position);
          if (this.playlist != null)
          {
            edit.putString("playerState", this.playlist.playerState.name());

            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  private void playTrackAt(int selectedIndex)
  {
    // Selects the index in the shown playlist first, so the selection changes even when nothing
    // can play.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(selectedIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(selectedIndex) : null;
    // Plays only when the adapter has an item at that row and a service reference exists. The
    // playlist is handed over and the service is started with the play action and index.
    if ((item != null) &&
      (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", selectedIndex);
      startService(playIntent);

      // Clearing the title view reference makes the next setTrackTitle look it up again.
      this.trackTitleText = null;
      // If the binding was dropped, it is made again with the same intent; otherwise the controls
      // resync at once.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        bindPlayerUi();
      }
    }
  }

  private void refreshList()
  {
    // Creates the adapter on first use or swaps the playlist into it, scrolls to the saved list
    // position, then runs a pending auto-play.
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio414862));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listTop = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listTop);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // it does not take over playback the user paused on this one.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        // Both auto-play requests are cleared after one attempt, even when playback did not start.
        this.autoPlayTrack = -1;
      }
      else if (this.autoPlayPending)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      else
      {
        return;
      }
      this.autoPlayPending = false;
    }
  }

  void stopTextBlink()
  {
    // Stops the blinker and leaves the time visible, whatever phase it stopped in. It does nothing
    // before the time view has been looked up.
    if ((this.textBlinker != null) && (this.currentTimeText != null))
    {
      this.textBlinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }
}
