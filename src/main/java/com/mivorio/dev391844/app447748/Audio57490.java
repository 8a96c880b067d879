/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives a bound
 * AudioService for play, pause, seek, next and previous, and mirrors the service's state through
 * local broadcasts. onCreate either builds the list at once from resource arrays or asks
 * Audio57490_PlaylistManager to load or expand it, and that result comes back as a broadcast that
 * PlaylistManagerReceiver reconciles with whatever list the service holds. onStart binds the
 * service and registers three receivers, and onStop saves, unbinds and unregisters them, so the UI
 * follows the service only between those two calls. Shuffle and repeat modes live in
 * SharedPreferences and are pushed to both the local list and the service's list. Context-menu
 * actions lead to ringtone setting through a permission round trip, sharing, cache downloads and a
 * track-info dialog filled by background tasks.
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

import com.mivorio.dev391844.app447748.AudioService.PlaybackState;
import com.mivorio.dev391844.app447748.Playlist.PlaylistOrder;
import com.mivorio.dev391844.app447748.Playlist.PlaylistOrigin;
import com.mivorio.dev391844.app447748.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport and indicator buttons, for row clicks and for row context
 * menus, all of which route into the same playlist and service state held in the fields below.
 */
public class Audio57490 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Stays -1 unless onCreate finds a default display and records its rotation.
	 */
	private int initialRotation = -1;
	/**
	 * One helper shared by every instance; isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean flagEnabled = true;

	private int toolbarColor;
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is on screen; onPrepareDialog fills that dialog only
	 * when it is set, and both ways of closing it clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Stream URI compared by isDifferentFromLastBad; when a live stream's URI equals it, the
	 * metadata fetch is skipped. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the playlist is loaded or expanded through Audio57490_PlaylistManager rather than
	 * built directly from resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 and clears it; both
	 * paths set it back to false.
	 */
	private boolean needsRefresh;

	private PendingTask playbackStateHolder;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set only while cacheConnection is connected.
	 */
	private boolean cacheBound;
	/**
	 * Resolved once in onCreate and used for the fallback share text that names the app.
	 */
	int appNameResId = -1;
	/**
	 * With pendingTrackIndex, carries a ringtone request across the permission dialogs and the
	 * system settings screen: 1 is ringtone, 2 notification sound, 3 alarm, matching the
	 * context-menu groups and permission request codes. -1 means nothing pending, and every
	 * outcome resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Colour for enabled controls and indicators that are on; both colours start at the same ARGB
	 * value and applyToolbarTheme replaces them from the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only once the connection arrives; serviceBindRequested turns true as
	 * soon as bindService is called. Checking both keeps onStart and playTrackAt from binding
	 * twice, and onStop unbinds when either is set so a pending bind is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These switches gate the context-menu entries and their handlers; as initialised they are all
	 * on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the pause blink; the blinker flips it each tick.
	 */
	private boolean textBlinkVisible = false;

	/**
	 * Created on the thread that builds the activity; track-info callbacks post through it so
	 * dialog calls run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed at
	 * most once and reset to -1 whether or not it actually started playback.
	 */
	private int autoPlayTrack = -1;



	/**
	 * Reacts to AudioService broadcasts, ignoring every one while the service is not playing this
	 * activity's playlist, so playback started elsewhere does not repaint this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			// The state extra must be present and name a PlaybackState constant, otherwise
			// Enum.valueOf throws.
			if ("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: show its title, show the pause button, stop
					// any pause blink and reset the progress to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// onStop nulls seekBar, so it is looked up again before being reset. The title
					// is blanked unless it already shows the no-track text, which is kept.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						isTrackUiEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Only the pause state starts the blinker; Preparing, Stopped and Playing call
					// stopBlinking, which makes the time label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				//Make sure the UI shows the latest
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev391844.app447748.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
					isVerboseLogging();
			}

			else if ("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}

			else if ("com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev391844.app447748.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev391844.app447748.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev391844.app447748.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoSyncEnabled();
		}
	}

	/**
	 * Receives the outcomes of the LOAD, EXPAND and SAVE requests sent to
	 * Audio57490_PlaylistManager; the list itself is fetched through its static getCurrentPlaylist
	 * rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked before the field is replaced: with no service the result is false, with a
				// service holding no list it stays true, and with a service holding a different
				// non-null list it is false.
				boolean samePlaylist = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					samePlaylist = false;

				// Modes are taken from preferences and override whatever the loaded list carried,
				// so the user's latest shuffle and repeat choice wins.
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistOrder order = loadShuffleMode();
				Playlist newList = Audio57490_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// applyLoadedPlaylist hands the new list to the service, carrying over its
					// current index, before refreshList binds it to the adapter and may auto-play.
					applyLoadedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					isTrackUiEnabled();
					updatePlaybackUi();
					isVerboseLogging();
					// The UI was just rebuilt, so a paused service needs its blink started again.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
					isAutoSyncEnabled();
				}
			}

			else if ("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					samePlaylist = false;

				RepeatMode repeatMode = loadRepeatMode();
				PlaylistOrder order = loadShuffleMode();
				Playlist newList = Audio57490_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					applyLoadedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isAutoSyncEnabled();
				}

				// The refresh progress stops whether or not a list came back.
				stopRefreshAnimation();
			}

			else if ("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field, which keeps the title text unchanged.
				String statusText = intent.getStringExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Defines interaction with the service. */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			isVerboseLogging();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			// Reconciles lists: if the service already holds a non-empty list that isSameAs ours,
			// its instance is adopted so both sides share one object with its index and state; if
			// it holds nothing or an empty list, ours is handed over; a different list on the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist originalList = audioService.getPlaylist();
				if (originalList != null && originalList.size() != 0) {
					if (playlist.isSameAs(originalList)) {
						playlist = originalList;
						audioService.retryCount = 0;
						audioService.setAutoResume(isAutoSyncEnabled());
						isAutoSyncEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(originalList);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(isAutoSyncEnabled());
				}
				isAutoSyncEnabled();

				// A launch-intent track takes priority over needsRefresh; whichever branch runs
				// consumes both requests.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// Indicators are repainted here because the mode fallbacks in loadShuffleMode and
			// loadRepeatMode can consult the service.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** Defines interaction with the cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio57490_cache.dat");
			isAutoSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackStateHolder = null;
			isAutoSyncEnabled();
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio57490_activity_title);
		// NO_ID keeps the id the inflated controls layout declares for its root, which
		// onToolbarSwatchReady later looks up as a LinearLayout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppResources.getAppNameResId(this);

		boolean showingCacheInfo = false;
		// A non-null gettingTrackItem means a track-info fetch was under way when the activity was
		// destroyed, and it shortens the playlist age limit passed to loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingCacheInfo = gettingTrackItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		// Check if we need to play anything right away
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// Three paths: when the manager is idle, a non-expandable list is built at once from the
		// resource arrays, while an expandable one is requested from the manager; when it is busy,
		// no new request is sent and only the menu state and refresh progress are set up.
		if (!Audio57490_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio57490_track_types, R.array.Audio57490_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio57490/playlist_447748_391844_57490";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio57490_track_files, R.array.Audio57490_track_titles, R.array.Audio57490_track_descriptions, R.array.Audio57490_track_types);
				resourceBuilder.origin = PlaylistOrigin.AUTOMATIC;
				resourceBuilder.order = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
			else {
				needRefreshAction = playlistExpandable;
				// A one-day maximum age is passed normally; 0 is passed when a track-info dialog
				// was showing or a fetch was pending.
				loadPlaylist(!showingTrackInfo && !showingCacheInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
		}
		else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio57490_track_types, R.array.Audio57490_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio57490_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the colours from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * A color of -1 means read the text colour of the toolbar_theme attribute; any other value is
	 * used as is, so an opaque white argument (0xFFFFFFFF, which is -1) also takes the theme path.
	 * With no theme attribute and -1, both colours keep their previous values, such as the initial
	 * 0xDFFFFFFF.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, resId));
			}
		}
		else
			this.activeColor = color;

		// inactiveColor falls back to activeColor unless the theme can supply a secondary text
		// colour.
		this.inactiveColor = this.activeColor;

		int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, resId), this.activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		// Indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.activeColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with the back key goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The type doubles as the permission request code, so onRequestPermissionsResult can finish
	 * the same job. When permission is already held, the ringtone is set at once, e.g. type 2 sets
	 * the notification sound for that index, and the pending values are cleared.
	 */
	private void requestStoragePermissionThenSet(int type, int index) {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation to the user; the permission is requested again once the user confirms.
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending field rather than the parameter; the two hold
								// the same value unless another request replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Audio57490.this, new String[]{ permission }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(text, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ permission }, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult continues the request from the pending values.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = index;

		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev391844.app447748"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(text, listener, cancelListener);
	}

	/**
	 * From API 23 writing system settings needs a user grant; earlier versions need none.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
	 * The result hides the ringtone entry and refuses ringtone setting on devices without one.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request codes 1 to 3 are the ringtone types; a denial simply drops the request. The pending
	 * values are cleared after every code, including ones handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The result code is ignored; write permission is checked again, and if it was granted the
	 * saved request moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before the options menu exists the request is only recorded, and onCreateOptionsMenu starts
	 * the progress once the refresh item is found.
	 */
	void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Modes live in this named preferences file, while list position and player state go to the
	 * activity's own getPreferences file; the two stores are separate.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev391844.app447748.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name must match a PlaylistOrder constant or valueOf throws; the fallbacks to the
	 * playlist, the service or SEQUENTIAL apply only when no preferences object is returned.
	 */
	private PlaylistOrder loadShuffleMode() {
		PlaylistOrder mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
			mode = PlaylistOrder.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getPlaylistOrder();
			else
				mode = PlaylistOrder.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) so refreshList can scroll
	 * back to it, plus the list's player state and current track. commit writes synchronously
	 * before the method returns.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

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

	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText mirrors the label, is saved across recreation and is compared with the no-track
	 * string elsewhere to decide whether the title may be replaced.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The pause button shows only when playing and the service holds this activity's list; exactly
	 * one of the two buttons is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active colour; SEQUENTIAL and
	 * any other constant reset the icon in the inactive colour.
	 */
	private void updateShuffleIndicator(PlaylistOrder mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;

		int color;
		switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The local list is reshuffled at once. The service's list is shuffled only when its order
	 * differs from ours, so a list object both sides share, already shuffled through the local
	 * reference, is not shuffled a second time.
	 */
	private void setShuffleMode(PlaylistOrder mode, String message) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentPlaylist = null;
		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();

		if (currentPlaylist != null) {
			currentPlaylist.order = mode;
			if (mode == PlaylistOrder.SHUFFLE) {
				boolean isOriginalList = true;
				if (playlist != null)
					isOriginalList = !currentPlaylist.hasSameOrder(playlist);
				if (isOriginalList)
					currentPlaylist.shuffle();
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

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The stored name must match a RepeatMode constant or valueOf throws; the fallbacks apply only
	 * when no preferences object is returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ in
	 * colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;

		int color;
		switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and preferences in that
	 * order; the toast appears only for non-empty messages.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Asks the manager to read the saved JSON if it is no older than expiration; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expiration) {
		Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.LOAD", null, this, Audio57490_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57490_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.SAVE", null, this, Audio57490_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57490_playlist.json");

		// Pass the playlist to the PlaylistManager via a static field
		Audio57490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager an empty list carrying the path and current modes, plus the resource array
	 * ids to fill it from; the manager saves after expanding and answers with PLAYLIST_EXPANDED.
	 * The refresh progress runs until that answer or an expanding error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio57490_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio57490/playlist_447748_391844_57490";
		builder.origin = PlaylistOrigin.AUTOMATIC;
		builder.order = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();

		// Pass the playlist to the PlaylistManager via a static field
		Audio57490_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57490_track_files);
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57490_track_titles);
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57490_track_descriptions);
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57490_track_types);

		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.FILENAME", "Audio57490_playlist.json");
		intent.putExtra("com.mivorio.dev391844.app447748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and only swaps the list afterwards, then scrolls to the row
	 * savePlaybackState stored.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57490);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different list; if
			// it is playing anything, the request is discarded and reset to -1 unplayed.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending refresh, needsRefresh is left untouched and nothing is played.
				if (!needsRefresh)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}

			needsRefresh = false;
		}
	}

	/**
	 * When the service already holds the list, player state is copied onto the new list. If the
	 * service's list matches the local one, no index is carried; if it is a different list
	 * altogether, the method returns and the service keeps its own list.
	 */
	private void applyLoadedPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newList))
						return;

					int index = currentPlaylist.getCurrentIndex();
					// When the stored index is -1 or no longer points at what the service is
					// playing, the item is searched for in the new list, first by identity and
					// then by URI. If neither search finds it, the index stays -1 and isValidIndex
					// leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1)
								index = newList.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				newList.playerState = audioService.getState();
			}
			// The service gets the newly loaded list even when the index could not be carried
			// over. Its retry count is reset to 0 on every path that hands it a list.
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reconciles the cache entry of each playlist item with the cache settings and the current
	 * playback, returning whether anything changed so onPostExecute can redraw. The activity field
	 * must be set before execute, and the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio57490 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.cacheService != null) {
				// Settings are read once per run, so a change during the loop applies from the
				// next run.
				boolean keepFiles = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// Only entries the cache service reports via isDownloading are
							// touched: a pinned file is unpinned unless caching is on and its file
							// still exists, and an unpinned downloaded file is pinned under the
							// same test or reset to NONE.
							if (activity.cacheService.isDownloading(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// See if this is a pinned file to be deleted when stopped
								if (cacheItem.pinned) {
									// See if we should keep files around
									boolean keepCache = keepFiles && activity.isCachedFile(cacheItem.fileName);

									if (!keepCache) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if we should keep files around
									boolean keepCache = keepFiles && activity.isCachedFile(cacheItem.fileName);

									if (keepCache)
										activity.cacheService.setPinned(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Start queued downloads if autoDownload flag is set
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.enqueueDownload(item.uri);
								}

								// These indicate stored playback position - convert them to quiet state if they
								// aren't for the currently selected item in the current playlist.
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states write nothing.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isDownloading(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// See if this is a pinned file to be deleted when stopped
								if (cacheItem.pinned) {
									// See if we should keep files around
									boolean keepCache = keepFiles && activity.isCachedFile(cacheItem.fileName);

									if (!keepCache) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if we should keep files around
									boolean keepCache = keepFiles && activity.isCachedFile(cacheItem.fileName);

									if (keepCache)
										activity.cacheService.setPinned(uri, true);
									else
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run's result is discarded even if entries were changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					//Make sure the UI shows the latest
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise the blink stops and the
	 * label is forced visible.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and a
	 * remote item appends a space and its URI. Without a title the URI alone is used. The result
	 * always goes through the listening_to format, even for a null item.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String details = " (";
				if (hasAlbum || hasArtist || hasYear) {
					if (hasAlbum) {
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;

					details += ")";
				}
				else
					details = "";

				result = title;
				if (details != null && details.length() > 0)
					result += details;

				if (item.isRemote()) {
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					result = item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean isTrackUiEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isVerboseLogging() {
		return false;
	}

	private static boolean isAutoSyncEnabled() {
		return false;
	}

	/**
	 * The name is mapped through the cache service's getFilePath and counts only when that file
	 * exists on disk.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. With this list active on
	 * the service, it enables the bar, fills position, duration and title, and starts the progress
	 * updater while playing; otherwise it resets the whole panel to the idle no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingCurrentPlaylist()) {
			// Set the seekBar active
			seekBar.setEnabled(true);

			// A track is loaded
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when nothing is shown or the no-track text is, so
				// error and broadcast texts survive a refresh.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Update our seek bar with the current position
				String text;
				int position = audioService.getCurrentPosition();
				// -1 from the service means no position is known and is shown as 0:00; duration
				// uses the same rule.
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);

				int duration = audioService.getDuration();
				if (duration != -1)
					text = TimeFormatter.format(duration);
				else
					text = "0:00";
				setTotalTime(text);

				if (audioService.isPlaying()) {
					// Start the progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
					// Only touch changes seek, so the updater's own setProgress calls do not feed
					// back into seekTo; the time label still follows the thumb when this list is
					// not on the service.
					if (fromTouch && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			//Make sure the UI shows the latest
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
	 * without telephony; otherwise SetRingtoneService receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String setTypeName = getSetTypeLabel(type);
						String text = getString(R.string.unable_to_set_live_stream, setTypeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Invoke a service to handle the SD card operations
						Intent intent = new Intent(Audio57490.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String getSetTypeLabel(int ringtoneType) {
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
	 * The index is set on the local list first, so the list the service receives already points at
	 * the chosen track. Nothing is sent unless the adapter has an item at that index and the
	 * service is known; without a binding the same play intent is also used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);
		if (item != null && audioService != null) {
			// Make sure AudioService knows what to play
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropped so setTrackTitle looks the label up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays; the loop ends when playback stops,
	 * or when seekBar is null, as after onStop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				isVerboseLogging();
		}
	};

	// Toggles the current time text to make it blink while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the time label, so it blinks at the Blinker's rate while
				// paused.
				int visibility = textBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binding happens only once per start, and each receiver is registered only if onStop removed
	 * it; updatePlaybackUi shows the idle panel until the service connection fills it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to (and create if needed) the AudioService
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent service = new Intent("com.mivorio.dev391844.app447748.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
			bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev391844.app447748.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev391844.app447748.Audio57490.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable)
			return;

		AdLoader.refresh();

		PlaylistStatus status = Audio57490_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean retainingInstance;

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when it came through the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio57490_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop keeping ourselves in sync with the service
		if (serviceBound || serviceBindRequested) {
			// Unbinds even when only a bind was requested, so a connection still in flight is
			// released.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart; a null seekBar also
		// ends the progress updater loop.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The track-info task is cancelled before the base class tears the activity down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null) {
				PlaylistOrder mode = loadShuffleMode();
				int resId = mode == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(resId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = loadRepeatMode();
				int resId = 0;
				switch (mode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = submenu.findItem(resId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		PlaylistOrder newOrder;
		RepeatMode newMode;

		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can return to the
				// same row.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				newOrder = PlaylistOrder.SEQUENTIAL;
				setShuffleMode(newOrder, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				newOrder = PlaylistOrder.SHUFFLE;
				setShuffleMode(newOrder, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					newMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					newMode = RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					newMode = RepeatMode.OFF;
					setRepeatMode(newMode, null);
				}
				else
					handled = false;
				break;

			case R.id.share:
				// Share text comes from the service's now-playing text and remote URI when a track
				// is prepared, otherwise from the list's current item, and falls back to the app
				// name when both give nothing.
				String currentTrack = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						currentTrack = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (currentTrack.length() > 0)
							currentTrack += " ";
						currentTrack += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					currentTrack = describeItem(playlist.getCurrentItem());
				if (currentTrack.length() == 0)
					currentTrack = getString(R.string.listening_to, AppResources.getText(this, appNameResId));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				startActivity(intent);
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackItem = audioItem;
						// Shows the progress dialog; onPrepareDialog for id 3 starts the fetch for
						// gettingTrackItem.
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the system settings screen comes first, and
					// onActivityResult then continues into the storage permission step.
					if (canWriteSettings())
						requestStoragePermissionThenSet(1, index);
					else
						requestWriteSettingsThenSet(1, index);
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermissionThenSet(2, index);
					else
						requestWriteSettingsThenSet(2, index);
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermissionThenSet(3, index);
					else
						requestWriteSettingsThenSet(3, index);
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppResources.getText(this, appNameResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Distinct request codes keep the completion and reload PendingIntents
						// apart, since PendingIntents that differ only in extras would otherwise
						// be treated as the same one.
						int notificationId = IdGenerator.next();

						// Start a download and pass it an intent for starting the AudioService
						PendingIntent downloadDoneIntent = null;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						// When the download finishes, this intent asks AudioService to play the
						// same index from this list, carrying a pending intent that reloads the
						// saved playlist.
						Intent playIntent = new Intent("com.mivorio.dev391844.app447748.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_MANAGER_PREFIX", Audio57490_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TITLE", title);
						Intent reloadPlaylistIntent = Audio57490_PlaylistManager.createLoadIntent(this, "Audio57490_playlist.json");
						playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));

						downloadDoneIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (downloadDoneIntent != null) {
							// With a connected cache service the download starts directly;
							// otherwise a DOWNLOAD intent with autoplay on goes to
							// AudioCacheService.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, downloadDoneIntent);
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY_INTENT", downloadDoneIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev391844.app447748.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}

					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause is sent only when the row is the current track of the list the service
					// is playing.
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					// Stop is sent only when the row is the current track of the list the service
					// is playing.
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// Clears the saved progress for the row; when it is the service's current track,
				// the player also seeks to 0. Rows are redrawn only if something was reset.
				if (audioService != null && playlist != null) {
					boolean updated = false;

					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev391844.app447748.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev391844.app447748.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneMenuEnabled)
			if (hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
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
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * These fields back the info dialog; fillTrackInfo or the loading helpers fill them and they
	 * are saved across recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched; non-null from the context-menu choice until the result
	 * or a cancel.
	 */
	AudioItem gettingTrackItem;


	/**
	 * For id 2, each section's heading, rule and text are shown only when that field has text. For
	 * id 3 the fetcher is chosen by item kind: live streams use MetadataTask, assets
	 * AssetInfoTask, anything else RemoteMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (showingTrackInfo && id == 2) {
			if (trackInfoView != null) {
				TextView titleText;
				TextView fieldText;
				View heading;
				View rule;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				heading = trackInfoView.findViewById(R.id.artist_heading);
				rule = trackInfoView.findViewById(R.id.artist_line);
				fieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (fieldText != null) {
						fieldText.setText(trackArtist);
						fieldText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (fieldText != null)
						fieldText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				fieldText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (fieldText != null) {
						fieldText.setText(trackAlbum);
						fieldText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (fieldText != null)
						fieldText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				fieldText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (fieldText != null) {
						fieldText.setText(trackYear);
						fieldText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (fieldText != null)
						fieldText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				fieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (fieldText != null) {
						fieldText.setText(trackShoutcast);
						fieldText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (fieldText != null)
						fieldText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				fieldText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (fieldText != null) {
						fieldText.setText(trackDescription);
						fieldText.setVisibility(View.VISIBLE);

						// The saved scroll offset is reapplied only when a description is shown,
						// and is posted so it runs after the dialog has laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (fieldText != null)
						fieldText.setVisibility(View.GONE);
				}

				return;
			}
		}
		else if (id == 3) {
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// When the stream URI matches lastBadStreamUrl, the network fetch is skipped and
					// the dialog shows with empty metadata.
					if (isDifferentFromLastBad(item.uri)) {
						gettingTrackItem = item;
						final AudioItemLoadListener listener = new AudioItemLoadListener(Audio57490.this, item);
						final MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					gettingTrackItem = item;
					final TrackDetailsLoadListener listener = new TrackDetailsLoadListener(Audio57490.this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String dirName = playlist.folder;
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder opens the URI alone.
							if (dirName != null && !"".equals(dirName))
								fileName = dirName + "/" + fileName;
							task.execute(Audio57490.this.getAssets().openFd(fileName));
						}
						catch (IOException e) {
							// On failure the fetch state is cleared and the dialog is still shown
							// for the item through a posted runnable.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
								handler.post(new ShowTrackInfoRunnable(Audio57490.this, item));
						}
					}
					else {
						final RemoteMetadataTask task = new RemoteMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			}
			else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable(Audio57490.this));
			}
		}
	}

	/**
	 * The running info fetch, kept so dialog cancel and onDestroy can cancel it.
	 */
	InfoTask trackInfoTask;

	/**
	 * The work is posted so dialog calls run on the handler's thread. Order matters: the progress
	 * dialog is removed and the fields filled before showingTrackInfo is set and showDialog(2)
	 * runs, because onPrepareDialog reads them.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info helpers once the fields are filled: like showTrackInfo, the fetch is
	 * over and new info starts at the top of the dialog.
	 */
	void refreshTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Real metadata, meaning anything other than the TrackMetadata.empty() instance by identity,
	 * puts the song title two line breaks under the item title, e.g. "Radio X", blank line,
	 * "Tune", and builds five lines: online or offline by status, current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * A null URI counts as not different, so it never starts a stream metadata fetch.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio57490_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventType = "Audio".toLowerCase();
		return eventType + "_" + "event";
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Make sure AudioService knows what to play
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev391844.app447748.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev391844.app447748.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each change with a toast.
			PlaylistOrder mode = loadShuffleMode();
			if (mode == PlaylistOrder.SEQUENTIAL)
				setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			RepeatMode mode = loadRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}
