/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, share,
 * download and delete it. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of these. The service connections, the
 * receivers and user actions all update the same fields: playlist, trackIndex, the cached views
 * and the menu items. showTrack is the central path: it sets trackIndex, fills the text views,
 * then refreshes the status, progress, menu items and controls. Playback and cache commands go to
 * the bound service when it is connected, otherwise as startService intents.
 */
package com.brineno.savvydev;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 *	The Episode activity. Plays the podcast.
 */
public class Podcast38868_Episode extends AndromoActivity {

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentNavigation navHelper = new AndromoActivity.ParentNavigation();

	/**
	 * Static flag read by onPrepareOptionsMenu and onCreateContextMenu. While it is false, the
	 * download, cancel and delete options items are hidden, and the context menu offers no
	 * download entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * Bound cache service. It stays null until cacheServiceConnection connects, and it is reset to
	 * null by onStop or a disconnect, so callers check it before use.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Registered in onStart and unregistered in onStop; a null value means it is not registered.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * True only between a successful cache connection and onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set before bindService is called, so a second onStart does not bind again while the first
	 * connection is still pending; onStop clears it.
	 */
	private boolean cacheBindingRequested;
	/**
	 * Bound playback service, or null when unbound; set and cleared by audioServiceConnection.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService (in onStart and startAudioService) so repeated starts do not stack
	 * bindings; onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean bindingRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Options menu items, captured in onCreateOptionsMenu so that updateMenuItems can toggle their
	 * visibility without inflating the menu again.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Container around the play and pause buttons. updatePlayPauseButtons swaps its click listener
	 * to match the visible button.
	 */
	private View buttonsView;
	/**
	 * Lazily looked up and cleared in onStop; positions and maximum are in milliseconds.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as STREAM and is replaced on every onStart by the stored preference; used by the play
	 * click and by context item 15.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Toggled by each run of the blinker, so the current time alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Position of this podcast in the activity_000_classes array, or -1 when it is not found; used
	 * for the screen label in showTrack.
	 */
	int activityIndex = -1;
	/**
	 * Index in playlist of the episode on screen, or -1 before showTrack accepts an item; saved
	 * across recreation under the key "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Overwritten by applyTintColor and then applied to the buttons and time texts.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Last non-white swatch color, used as the background of the controls panel and the header.
	 */
	private int toolbarColor;
	/**
	 * Current playlist from Podcast38868_PlaylistManager. The service connection swaps in the
	 * service's own instance when the ids match.
	 */
	private Playlist playlist;

	/**
	 * Created on the thread that builds the activity, so posted runnables run on that thread; used
	 * to restore the status text some time after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept as fields so updatePlayPauseButtons can reattach the same listener instances to
	 * buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * When true the share item is forced into the toolbar; when false it is removed from the menu.
	 */
	private boolean shareEnabled = true;

	@Override
	protected void setContentView() {
		// This layout has to contain the music_controls stub that onCreate replaces.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array is scanned by lookupActivityIndex to locate this podcast.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38868_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38868_activity_title);
		lookupActivityIndex();

		// The stub is replaced by the episode_controls layout. If inflation yields nothing, the
		// stub is hidden so no empty space remains.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout rather than the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Both buttons and their container are registered so that a long press opens the menu
		// built in onCreateContextMenu.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The restored index is kept even if it cannot be shown yet, because onStart calls
		// showTrack for any trackIndex other than -1 once the playlist is fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// The intent's TRACK_INDEX is used only while no index was restored; its default of -1
		// means no track was given.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast38868_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing WHITE selects the branch of applyTintColor that derives a contrasting color from
		// the toolbar theme.
		applyTintColor(android.graphics.Color.WHITE);
	}

	// Finds this podcast's position in the list of parent activity classes.
	private void lookupActivityIndex() {
		// The result is cached, but a -1 result (no match) is not cached, so the search runs again
		// on the next call.
		if (activityIndex != -1) {
			return;
		}
		int[] classArrays = {R.array.activity_000_classes};
		int index = -1;
		// The labeled break leaves both loops at the first match, so if a name is listed twice the
		// lower index wins.
		search:
		for (int arrayId : classArrays) {
			String[] classNames = getResources().getStringArray(arrayId);
			String prefix = getPackageName() + ".";
			for (int n = 0; n < classNames.length; n++) {
				// Each entry is prefixed with the package name before the comparison; for example
				// the entry "Podcast38868" becomes "com.brineno.savvydev.Podcast38868" and
				// matches.
				if ("com.brineno.savvydev.Podcast38868".equals(prefix + classNames[n])) {
					index = n;
					break search;
				}
			}
		}
		activityIndex = index;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	/**
	 * Receives playback broadcasts from AudioService and reflects them on the screen, only for the
	 * episode currently shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brineno.savvydev.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brineno.savvydev.extra.STATE");
				int playerType = intent.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.brineno.savvydev.extra.CURRENT_ITEM");
				// The new state applies only when the broadcast is from player type 2, the
				// playlist's current index is the shown track, and the item matches the playlist's
				// current item. Any other state change resets the controls to idle: progress zero,
				// play button shown, blinking stopped.
				if (playerType == 2 &&
						playlist != null &&
						item != null &&
						(playlist.getCurrentIndex() == trackIndex) &&
						item.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws when the state extra is null or is not a PlaybackState
					// name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// resolveCacheStatus prefers the cache's own state for this file, for
						// example DOWNLOADED, and falls back to PLAYING only when the cache
						// reports NONE or is unbound.
						showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem curItem = playlist.getItem(trackIndex);
							if (curItem != null && curItem.isRemote()) {
								// The buffering text is shown only for a remote item that is not
								// yet cached; a downloaded file plays without buffering.
								if (audioCacheService == null || !audioCacheService.isDownloaded(curItem.uri)) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (playbackState == AudioService.PlaybackState.Playing) {
						// Runs after the status update because playing a track can change whether
						// the shown track is the current one, which decides the go-to item.
						updateGotoItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.brineno.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILE");
				// isCurrentFile rejects null or empty names, so no position is applied while no
				// item is shown (getCurrentFile then returns "").
				if (isCurrentFile(fileName)) {
					final int seekPos = intent.getIntExtra("com.brineno.savvydev.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormat.formatMillis(seekPos));
					}
					if (audioCacheService != null) {
						// The position is stored in the cache as well, so restoreProgress and
						// updateSeekBar can show it after the screen is rebuilt.
						audioCacheService.setProgress(fileName, seekPos);
					}
				}
			} else if ("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.brineno.savvydev.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.brineno.savvydev.extra.TRACK_INDEX", -1);
				// The view is redrawn only when the service moved to a track other than the one shown.
				if (newTrack != trackIndex) {
					showTrack(newTrack);
				}
			} else if ("com.brineno.savvydev.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the playback service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reflects FileDownloader progress, cancel and error broadcasts, only for the file whose
	 * FROM_URI equals the shown item's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.brineno.savvydev.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.brineno.savvydev.extra.TOTAL_BYTES", 0);
					// A positive total means the size is known, so a "x of y" message and a
					// determinate bar are shown; otherwise only the byte count is displayed.
					if (max > 0) {
						String message = TimeFormat.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(message);
						// Both values go through the same TimeFormat.toProgressValue conversion so
						// the progress and the maximum stay on one scale.
						int progressValue = TimeFormat.toProgressValue(progress);
						int maxValue = TimeFormat.toProgressValue(max);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches the maximum, for example
							// when 5 MB of 5 MB have arrived.
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						String message = TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(message);
					}
					// Refreshing the menu lets the download and cancel items follow the cache
					// state while bytes arrive.
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String error = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, error));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts, filtered to the shown file except for LOADED.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brineno.savvydev.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
				// LOADED matters only for the two cache file names this activity hands to the
				// cache service in setCurrentFile and requestMergeAndDelete.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38868_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.brineno.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					// After a download the current playback position is stored with the DOWNLOADED
					// state so playback of the cached copy can resume there.
					if (audioCacheService != null && playlist != null) {
						int position = -1;
						if (audioService != null) {
							position = audioService.getCurrentPosition();
						}
						// getCurrentPosition returns -1 when there is no position; in that case only the
						// DOWNLOADED state is stored.
						if (position != -1) {
							audioCacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays for 4500 ms (4.5 s). The runnable then reads
						// the services as they are at that time and shows playing, paused or the
						// cache's state, and refreshes the menu.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showStatus(audioCacheService.getState(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showStatus(audioCacheService.getState(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					String message = context.getString(R.string.downloaded_file_deleted);
					// The toast is shown together with the status message so the user sees the
					// delete even if the status line is off-screen.
					Toast.makeText(Podcast38868_Episode.this, message, Toast.LENGTH_LONG).show();
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.brineno.savvydev.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the file under the FILE extra instead of FROM_URI.
				String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.brineno.savvydev.extra.STATUS");
					if (status != null) {
						// valueOf throws if the STATUS extra is not a CacheState name.
						showStatus(CacheItem.CacheState.valueOf(status));
						updateMenuItems();
					}
				}
			}
		}
	}


	/**
	 * Looked up lazily because onStop clears the field; the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched only when none is held, so a playlist adopted from the service
		// survives a stop and start.
		if (playlist == null) {
			playlist = Podcast38868_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once per start. The START action and PLAYER_TYPE extra travel with the bind
		// intent.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.brineno.savvydev.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindingRequested) {
			cacheBindingRequested = true;
			Intent intent = new Intent("com.brineno.savvydev.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so under Android's service rules it
			// keeps running after onStop unbinds it.
			startService(intent);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, cacheServiceConnection, flags);
		} else {
			// When the cache was still bound, the cache file selection and merge request are sent
			// again, matching what cacheServiceConnection does on a fresh connection.
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestMergeAndDelete("Podcast38868_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.brineno.savvydev.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.brineno.savvydev.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.brineno.savvydev.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.brineno.savvydev.broadcast.ERROR");
			playbackFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, playbackFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED");
			playbackFilter.addAction("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS");
			playbackFilter.addAction("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED");
			playbackFilter.addAction("com.brineno.savvydev.FileDownloader.broadcast.ERROR");
			playbackFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, playbackFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
		}

		// This acts only if audioService is already connected; otherwise audioServiceConnection
		// calls updateSeekBar when the connection arrives.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save request comes before the unbind because the service reference is nulled just
		// below.
		AudioCacheService.requestSave(this, audioCacheService);

		// The service is unbound even when only a request is pending, so a connection that has not
		// yet arrived is released as well.
		if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindingRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindingRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These cached views are cleared, so the lazy lookups find them again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// -1 is saved when no track has been shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With sharing enabled the share item is always placed in the toolbar with the share icon.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Calls the base class overload that also receives the inflater and a boolean flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to is shown only when the service holds this playlist and its current track differs
		// from the one on screen; for example, playing track 3 while showing track 5 shows it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete depend on a bound cache and a playlist; without them all
		// three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String tempFromUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items not yet in the cache, delete only to
			// remote items in it.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(tempFromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(tempFromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(tempFromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Local copy of the field, read once for the whole switch.
		AudioCacheService audioCacheService = this.audioCacheService;

		switch (item.getItemId()) {
			case R.id.stop:
				// Stop is sent only when the service is playing this playlist, so another
				// podcast's playback is left alone.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.brineno.savvydev.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					// The rewind acts on the playlist's current item, the one the service plays.
					// The seek bar is reset only when that item is the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem curItem = playlist.getCurrentItem();
							if (curItem != null) {
								audioCacheService.setProgress(curItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// The shared text is "title (artist, album, date) uri", with missing parts left out.
			// For example, artist "A" and album "B" with no date give "Ep (A, B) uri".
			case R.id.share: {
				String shareText = "";

				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						String itemTitle = curItem.title;
						String artist = curItem.artist;
						String album = curItem.album;
						String pubDate = curItem.pubDate;

						boolean haveArtist = artist != null && artist.length() > 0;
						boolean haveAlbum = album != null && album.length() > 0;
						boolean havePubDate = pubDate != null && pubDate.length() > 0;

						if (haveArtist || haveAlbum || havePubDate) {
							String detail = itemTitle + " (";
							if (haveArtist) {
								detail += artist;
								if (haveAlbum) {
									detail += ", " + album;
								}
								if (havePubDate) {
									// The date is added only when DateParser can read it; it is
									// formatted as an abbreviated date.
									Date pub = DateParser.parse(pubDate);
									if (pub != null) {
										String pubText = DateUtils.formatDateTime(Podcast38868_Episode.this, pub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										detail += ", " + pubText;
									}
								}
							} else if (haveAlbum) {
								detail += album;
								if (havePubDate) {
									Date pub = DateParser.parse(pubDate);
									if (pub != null) {
										String pubText = DateUtils.formatDateTime(Podcast38868_Episode.this, pub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										detail += ", " + pubText;
									}
								}
							} else if (havePubDate) {
								Date pub = DateParser.parse(pubDate);
								if (pub != null) {
									String pubText = DateUtils.formatDateTime(Podcast38868_Episode.this, pub.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									detail += pubText;
								}
							}
							itemTitle = detail + ")";
						}
						shareText = itemTitle + " ";
						shareText += curItem.uri;
					}
					title = shareText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The final text is wrapped in the listening_to string resource.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			}
			case R.id.download:
				if (audioCacheService != null) {
					// A plain download without autoplay. When the cache is unbound, the same
					// request goes as a DOWNLOAD intent that also starts the service.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brineno.savvydev.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent intent = new Intent("com.brineno.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brineno.savvydev.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int track = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, so the user is told instead of
					// jumping.
					if (track != -1) {
						showTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// The playlist is replaced only when the manager has one; otherwise the previous
			// playlist stays.
			Playlist tempPlaylist = Podcast38868_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the shown episode unchanged.
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// Snapshot of the bound cache service used to build the whole menu; without it and a
		// playlist, only the header title is set.
		AudioCacheService audioCacheService = this.audioCacheService;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		boolean isDownloadable = true;
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// The menu splits on whether the item is remote and not yet cached: those get
			// download, cancel and stream entries; others get play, pause and stop.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
				isDownloadable = true;
			} else {
				isDownloadable = false;
			}
			if (isDownloadable) {
				// Entry 11 downloads and then plays, entry 12 only downloads; both need download
				// enabled and a state that canDownload accepts.
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canPlay = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheStatus = audioCacheService.getState(getCurrentFile());
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused; for example a QUEUED or NONE
					// state allows it.
					canPlay = cacheStatus != CacheItem.CacheState.STREAMING &&
							cacheStatus != CacheItem.CacheState.DOWNLOADING &&
							cacheStatus != CacheItem.CacheState.DOWNLOADED &&
							cacheStatus != CacheItem.CacheState.PLAYING &&
							cacheStatus != CacheItem.CacheState.PAUSED;
				} else {
					canPlay = false;
				}
				if (canPlay) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				// Stop is offered while the service plays or pauses this exact track.
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioCacheService audioCacheService = this.audioCacheService;

		switch (item.getItemId()) {
			// Case 11 creates a pending play intent with a fresh request code from IdGenerator. A
			// distinct code keeps it from matching an earlier PendingIntent built from an equal
			// intent.
			case 11:
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent = Podcast38868.buildPlayPendingIntent(this, playlist, trackIndex, curItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(this.getCurrentFile(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brineno.savvydev.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", true);
							intent.putExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						// The break leads to the analytics call and return true; without a
						// playlist or item, case 11 returns true directly.
						break;
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brineno.savvydev.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14:
				// Case 14 streams regardless of the preferred mode, while case 15 uses playerMode.
				playTrack(PlayMode.STREAM);
				break;
			case 15:
				playTrack(playerMode);
				break;
			case 16:
				if (isPlayingCurrent()) {
					// pausePlayback repeats the check on the playlist and track before it sends
					// the intent.
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.brineno.savvydev.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// Same rewind steps as the options item: the service seeks, the cached
					// progress of the current item goes to 0, and the bar is reset only for the
					// playing track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem curItem = playlist.getCurrentItem();
							if (curItem != null) {
								audioCacheService.setProgress(curItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					intent = new Intent("com.brineno.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brineno.savvydev.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				// Unknown ids go to the base class and skip the analytics call below.
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Adds an entry only if its id is not present yet, so building the menu never produces the
	 * same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
		MenuItem existingItem = menu.findItem(itemId);
		if (existingItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringResId);
		}
	}

	private boolean isPlaylistActive() {
		// True when the bound service holds a playlist with the same id, whichever track it is on.
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}

	private void pausePlayback() {
		// Pauses only when the service plays this playlist at the shown track. The cache state is
		// set to PAUSED first, and the PAUSE action then goes to the service by intent.
		if (audioService != null && (playlist != null && (playlist.hasSameId(audioService.getPlaylist())) && audioService.currentTrack == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.brineno.savvydev.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private boolean isCurrentFile(String fileName) {
		// A null or empty name never matches, including the "" that getCurrentFile returns when no
		// item is shown.
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(getCurrentFile())) {
				return true;
			}
		}
		return false;
	}

	private String getCurrentFile() {
		// Returns the uri of the shown item, or "" when there is no playlist or no item at
		// trackIndex.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		// Unlike isQueuedOrDownloading, a QUEUED file gives false here; updateMenuItems uses this
		// one for the cancel item.
		return (audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fileName);
		// Used where cancelling should also cover a download still waiting in the queue.
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}

	private void showStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String text = "";
			// STOPPED and READY clear the status line; every other state shows its label.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				text = status.getLabel(this);
			}
			statusText.setText(text);
		}
	}

	/**
	 * Returns the cache's state for the file unless it is NONE or the cache is unbound, in which
	 * case defaultStatus is returned. For example, DOWNLOADED stays DOWNLOADED, while NONE with
	 * default STOPPED gives STOPPED.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = null;
		if (audioCacheService != null) {
			status = audioCacheService.getState(fileName);
		} else {
			status = CacheItem.CacheState.NONE;
		}
		CacheItem.CacheState resolvedStatus = status;
		if (resolvedStatus == CacheItem.CacheState.NONE) {
			resolvedStatus = defaultStatus;
		}
		return resolvedStatus;
	}

	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Reports NONE when the cache service is unbound, so callers never get null from this method
	 * for that reason.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName) {
		CacheItem.CacheState status = null;
		if (audioCacheService != null) {
			status = audioCacheService.getState(fileName);
		} else {
			status = CacheItem.CacheState.NONE;
		}
		return status;
	}

	private boolean isCurrentTrack() {
		// Compares the playlist's current index, not the service's currentTrack.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			// The item should be visible only while the service plays this playlist on a track
			// other than the one shown.
			boolean canEnable = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			// The menu is invalidated only when the visibility actually changes, avoiding needless
			// rebuilds on every state broadcast.
			if (wasVisible != canEnable) {
				gotoTrackItem.setVisible(canEnable);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isPlayingCurrent() {
		// Stricter than isPlaylistActive: the service's currentTrack must also equal the shown
		// trackIndex.
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
	}

	private boolean canDownload(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fileName);
		// Downloading is allowed unless the file is queued, downloading, downloaded or playing;
		// for example NONE, CANCELLED or ERROR allow a new attempt.
		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Does nothing, and keeps trackIndex, when the playlist has no item at the given index;
	 * otherwise it redraws the whole episode screen.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;

				String title = item.title;
				String itemDescription = item.description;
				String releaseDate = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date pubDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (pubDate != null) {
						// The date is shown relative to now with a minimum resolution of one minute.
						// A pubDate that does not parse is shown as the raw string.
						releaseDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						releaseDate = item.pubDate;
					}
				}
				String artist = "";

				TextView tvName = (TextView)findViewById(R.id.title_text);
				if (tvName != null) {
					tvName.setText(title);
				}
				TextView tvTrack = (TextView)findViewById(R.id.track_text);
				String trackTitle = "";
				if (trackIndex != -1 && playlist != null) {
					// The counter is one-based; trackIndex 0 in a playlist of 10 shows as 1 of 10.
					trackTitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tvTrack != null) {
						tvTrack.setText(trackTitle);
						tvTrack.setVisibility(View.VISIBLE);
					}
				} else {
					if (tvTrack != null) {
						tvTrack.setVisibility(View.GONE);
					}
				}
				TextView tvReleaseDate = (TextView)findViewById(R.id.date_text);
				if (releaseDate != null && releaseDate.length() > 0) {
					if (tvReleaseDate != null) {
						tvReleaseDate.setText(releaseDate);
						tvReleaseDate.setVisibility(View.VISIBLE);
					}
				} else {
					if (tvReleaseDate != null) {
						tvReleaseDate.setVisibility(View.GONE);
					}
				}
				TextView tvDescription = (TextView)findViewById(R.id.description_text);
				if (tvDescription != null) {
					String description = itemDescription;
					// Only a null description is replaced; an empty string is shown as is.
					if (itemDescription == null) {
						description = getString(R.string.no_description);
					}
					tvDescription.setText(description);
				}

				TextView tvArtistHeading = (TextView)findViewById(R.id.artist_heading);
				View vArtist = findViewById(R.id.artist_line);
				TextView tvArtist = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (tvArtistHeading != null) {
						tvArtistHeading.setVisibility(View.VISIBLE);
					}
					if (vArtist != null) {
						vArtist.setVisibility(View.VISIBLE);
					}
					if (tvArtist != null) {
						tvArtist.setText(artist);
						tvArtist.setVisibility(View.VISIBLE);
					}
				} else {
					if (tvArtistHeading != null) {
						tvArtistHeading.setVisibility(View.GONE);
					}
					if (vArtist != null) {
						vArtist.setVisibility(View.GONE);
					}
					if (tvArtist != null) {
						tvArtist.setVisibility(View.GONE);
					}
				}
				CacheItem.CacheState status = getCacheStatus(item.uri);
				// The download bar stays visible only for a file that is downloading, so switching
				// to another episode hides a bar left from the previous one.
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				updateStatus(item.uri);
				// Shows the stored position from the cache; a stored position of 0 leaves the seek
				// bar as it is.
				restoreProgress(item.uri);

				// Duration is in seconds while the seek bar counts milliseconds; 90 seconds gives
				// a maximum of 90000.
				if (item.duration > 0) {
					String iDurText = TimeFormat.formatSeconds(item.duration);
					setTotalTime(iDurText);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The menu and controls are refreshed last, once trackIndex points at the new
				// item.
				updateGotoItem();
				updateMenuItems();
				updateControls();

				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + LayoutHelper.getActivityLabel(this, activityIndex) + ")";
			}
		}
	}

	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			// Only positive positions are applied, so a fresh episode keeps whatever the bar
			// shows.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatMillis(progress));
				}
			}
		}
	}

	private void applyTintColor(int tintColor) {
		int color = tintColor;
		// WHITE means derive a color contrasting with the toolbar theme's background. If the theme
		// attribute resolves to 0, the previous tintColor stays in use.
		if (color == android.graphics.Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
				color = ThemeUtils.getContrastColor(toolbarBackgroundColor);
				this.tintColor = color;
			}
		} else {
			this.tintColor = color;
		}
		ImageView tempView = (ImageView)findViewById(R.id.play);
		if (tempView != null) {
			// SRC_IN recolors the button icons fully with the tint while keeping their shape.
			tempView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		tempView = (ImageView)findViewById(R.id.pause);
		if (tempView != null) {
			tempView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tempTextView = (TextView)findViewById(R.id.time_current);
		if (tempTextView != null) {
			tempTextView.setTextColor(this.tintColor);
		}
		tempTextView = (TextView)findViewById(R.id.status_text);
		if (tempTextView != null) {
			tempTextView.setTextColor(this.tintColor);
		}
		tempTextView = (TextView)findViewById(R.id.time_total);
		if (tempTextView != null) {
			tempTextView.setTextColor(this.tintColor);
		}
		tempTextView = (TextView)findViewById(R.id.track_text);
		if (tempTextView != null) {
			tempTextView.setTextColor(this.tintColor);
		}
		tempTextView = (TextView)findViewById(R.id.date_text);
		if (tempTextView != null) {
			tempTextView.setTextColor(this.tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// A white swatch leaves the panel backgrounds unchanged, but the tint is still applied.
		if (swatchColor != android.graphics.Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
			panel = (LinearLayout)findViewById(R.id.episode_header);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(tintColor);
	}

	private void updateSeekBar() {
		// Always looks the view up again, since the layout may have been rebuilt since the field
		// was set.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistActive = (playlist != null && playlist.hasSameId(audioService.getPlaylist()));
			boolean isPlayingPlaylist = (isPlaylistActive && audioService.currentTrack == trackIndex);

			// Live values from the service are used only when a track is loaded and it is the
			// shown track of this playlist; otherwise the cached progress is used.
			final boolean canShowSeekBar = audioService.isTrackLoaded() && isPlayingPlaylist;
			if (canShowSeekBar) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.formatMillis(seekPos));
				} else {
					String time = "0:00";
					seekBar.setProgress(0);
					setCurrentTime(time);
				}
				int dur = audioService.getDuration();
				String durText = "0:00";
				if (dur > 0) {
					durText = TimeFormat.formatMillis(dur);
				}
				setTotalTime(durText);
				if (audioService.isPlaying()) {
					// Starts the once-per-second refresh loop only while playing; progressUpdater
					// keeps rescheduling itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Without live playback, the position stored in the cache is shown, or 0:00 when
				// none is stored.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMillis(progress));
					} else {
						String time = "0:00";
						seekBar.setProgress(0);
						setCurrentTime(time);
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Only user drags act. The service seeks only when it plays this track, but the
			// position is always saved to the cache, so the next play starts there through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean isPlaylistActive = (playlist != null && playlist.hasSameId(audioService.getPlaylist()));
							boolean isPlayingPlaylist = (isPlaylistActive && audioService.currentTrack == trackIndex);
							if (isPlayingPlaylist) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			// The pause button shows only when this exact track is playing.
			updatePlayPauseButtons(isPlayingPlaylist && audioService.isPlaying());
		}
	}

	private void updateMenuItems() {
		boolean didUpdate = false;
		if (audioCacheService != null && playlist != null) {
			String tempFromUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Same rules as onPrepareOptionsMenu, except that cancel here uses isDownloading and
			// so is hidden for a merely queued file.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(tempFromUri);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean canDownload = isDownloadable && canDownload(tempFromUri);
				if (wasVisible != canDownload) {
					downloadItem.setVisible(canDownload);
					didUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean canCancel = isDownloadable && isDownloading(tempFromUri);
				if (wasVisible != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					didUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean canDelete = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
				if (wasVisible != canDelete) {
					deleteItem.setVisible(canDelete);
					didUpdate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				didUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				didUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				didUpdate = true;
			}
		}
		// Invalidates the menu only if one of the items changed.
		if (didUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	// Blinks the current time while paused.
	private void startBlink() {
		// The blinker's runnable flips currentTimeText each time it runs.
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// After stopping, the time text is forced visible, since the last blink may have left it
		// invisible.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container does what the visible
	 * button does.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Runs even when no seek bar exists, so the time text always shows 0:00.
		setCurrentTime("0:00");
	}

	/**
	 * Acts only for a valid track. It hands the playlist to the service first so the PLAY intent's
	 * TRACK_INDEX refers to this playlist.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets play at once from the seek bar's position, which is also
				// stored as the cached progress.
				if (item.isLocalFile() || item.isAsset()) {
					Intent intent = new Intent("com.brineno.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.brineno.savvydev.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPos);
					}
					showStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (item.isLiveStream()) {
				} else if (item.isRemote()) {
					// Remote items need the cache service: cached files play directly, STREAM mode
					// plays from the network, and otherwise a download with autoplay starts.
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent intent = new Intent("com.brineno.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.brineno.savvydev.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);
							// The status shows STREAMING only if the service is already streaming
							// this same file; otherwise PLAYING.
							CacheItem.CacheState mediaStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							showStatus(mediaStatus);
							startAudioService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.brineno.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.brineno.savvydev.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item.uri, seekPos);
							// The inverse choice: STREAMING unless the service is already playing
							// a cached copy of this file.
							CacheItem.CacheState mediaStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingCached() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
							showStatus(mediaStatus);
							startAudioService(intent);
						} else if (canDownload(item.uri)) {
							if (item.uri != null && item.uri.length() > 0) {
								// Downloads need external storage; the position is saved before
								// the download so autoplay can resume there.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// download returns false when it cannot start, and the user is
									// told with a toast.
									if (!audioCacheService.download(item.uri, false, true, Podcast38868.buildPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the preferred mode and then records the analytics title.
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling, but reads the state from the service directly, without
	 * the playlist and track checks.
	 */
	private void updateControls() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				showStatus(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				showStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null && curItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isDownloaded(curItem.uri)) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The seek bar position in milliseconds, or 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The service is started before it is bound, so it keeps playing after onStop unbinds. When it
	 * is already bound, only the seek bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindingRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Refreshes the seek bar every 1000 ms. It reschedules only while playing, so a pause or stop
	 * ends the loop after one last update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlaylistActive = (playlist != null && playlist.hasSameId(audioService.getPlaylist()));
					boolean isPlayingPlaylist = (isPlaylistActive && audioService.currentTrack == trackIndex);
					// The bar moves only while the service plays the shown track of this playlist.
					if (isPlayingPlaylist) {
						int seekPos = audioService.getCurrentPosition();
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormat.formatMillis(seekPos));
						} else {
							String time = "0:00";
							seekBar.setProgress(0);
							setCurrentTime(time);
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTime(String displayTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(displayTime);
		}
	}

	private void setTotalTime(String displayTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(displayTime);
		}
	}

	private void updateStatus(String fileName) {
		if (audioCacheService != null) {
			showStatus(audioCacheService.getState(fileName));
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceReference. If that yields null, the
			// method returns without marking the service bound.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist tempPlaylist = audioService.getPlaylist();
				// An empty service playlist receives ours. A playlist with the same id is adopted
				// so indices agree. A different playlist is replaced only when it is not
				// preparing, playing or paused.
				if (tempPlaylist == null || tempPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.hasSameId(tempPlaylist)) {
					playlist = tempPlaylist;
				} else {
					boolean isPreparing = tempPlaylist.playerState == AudioService.PlaybackState.Preparing;
					boolean isPlaying = tempPlaylist.playerState == AudioService.PlaybackState.Playing;
					boolean isPaused = tempPlaylist.playerState == AudioService.PlaybackState.Paused;
					if (!isPreparing && !isPlaying && !isPaused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The menu is rebuilt because the go-to and download items depend on the service
				// that just connected.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// If the service is paused on the shown track, blinking starts at once instead
					// of waiting for a state broadcast.
					int serviceTrack = playlist.getCurrentIndex();
					if (serviceTrack == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem tempItem = playlist.getCurrentItem();
							if (tempItem != null) {
								if (tempItem.isSameAs(audioService.getCurrentItem())) {
									startBlink();
								}
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only for
				// player type 2 and when its owner class name, or owner name, matches this class.
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityClassName = Podcast38868_Episode.this.getClass().getName();
						String ownerClassName = tempPlaylist.ownerClassName;
						if (activityClassName.equals(ownerClassName) || activityClassName.contains(tempPlaylist.ownerName)) {
							playlist = tempPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is dropped; onStop still unbinds because bindingRequested stays
			// set.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible using blinkVisible.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects audio_cache.dat as the cache file and requests a merge of
				// Podcast38868_cache.dat, the two names the LOADED filter accepts.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestMergeAndDelete("Podcast38868_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// When the service is already on this track, restoreProgress is skipped,
						// since updateSeekBar shows the live position instead of the stored one.
						boolean resumed = audioService != null && playlist.hasSameId(audioService.getPlaylist())
								&& audioService.currentTrack == trackIndex;
						if (!resumed) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so every cache call falls back to intents or hides cache
			// options until it connects again.
			cacheBound = false;
			audioCacheService = null;
		}
	};

}
