/*
 * Runs a playlist screen: a RecyclerView of tracks above seek, play, pause, previous, next,
 * shuffle and repeat controls. Playback goes through a bound AudioService, and per-track download
 * state through a bound AudioCacheService. The playlist is either built directly from the
 * Audio540306 resource arrays in onCreate, or loaded and expanded by the
 * Audio540306_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver and
 * replace the playlist field. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it. Most UI decisions hinge on isPlayingCurrentPlaylist, which compares
 * this screen's playlist with the service's.
 */
package com.mivorio.dev546104.app982002;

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
 * Serves as the click listener for the control buttons wired in onCreate, and as the track-click
 * and context-menu listener of its PlaylistAdapter. refreshPlaylistView passes it as the first
 * three constructor arguments of that adapter.
 */
public class Audio540306 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds the text last passed to setTrackTitle, kept even when the title view is missing. It is
	 * saved as "StatusText" and compared with the no_track string to decide whether a later title
	 * may overwrite it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Set when the cache connection comes up. Callers check it for null and, while it is unbound,
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new sync task is created on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2) and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved from the live scroll view, restored in
	 * onCreate, reset to 0 for each new lookup, and applied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed the track info dialog. setTrackInfo fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. Context-menu group 6 sets it, onPrepareDialog(3)
	 * reads it, and completion, cancel or an asset error clears it. It is saved as
	 * "GettingTrackInfo" so a recreated screen knows a lookup was pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewErrorHtml against a live item's URL. It is restored from and saved to the
	 * bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding through the playlist manager. This
	 * selects the load path in onCreate, makes onStop save the list, and lets onRestart reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or view refresh plays track 0 if no auto-play track
	 * is pending; both paths reset it to false.
	 */
	private boolean pendingRefresh;
	private static boolean defaultFlag = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner that was requested before the refresh menu item existed.
	 * updateRefreshIcon sets it when it cannot apply the spinner yet, and onCreateOptionsMenu
	 * replays it. It survives recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible. It is cleared by the dialog's OK button
	 * or by cancelling, and it gates how onPrepareDialog fills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate fills it once, and the share fallbacks use it for the
	 * app name.
	 */
	int appNameResId = -1;
	private Playlist playlist;
	private CacheItemHolder cacheRef;
	/**
	 * These fields carry a set-as-sound request across the permission dialogs, the system settings
	 * screen and the permission callback. requestCode holds the menu type (1 to 3), and -1 in
	 * either field means no request is pending.
	 */
	private int requestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * activeColor tints the controls and inactiveColor tints the shuffle and repeat indicators
	 * when they are off. Both start as the same ARGB value until applyToolbarColors replaces them.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart and playTrackAt do not
	 * bind twice before the connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * These flags gate which context-menu entries are added and whether their handlers act. The
	 * constructor enables all of them.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Phase flag for the blinking time text, flipped on each blinker run.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the looper of the thread that constructs the activity, and used to post dialog
	 * changes from lookup callbacks.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int rotation;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
	 * consumed once by onServiceConnected or refreshPlaylistView, whichever runs with both
	 * playlist and service available.
	 */
	private int autoPlayTrack;
	/**
	 * The connections are kept as fields so the same instances are given to bindService and later
	 * to unbindService.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkRunner blinker;
	/**
	 * Self-rescheduling seek bar refresher, started from updateControls and stopped by its own
	 * check of isPlaying.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets defaults and builds the callbacks: both service connections, the blinker and the
	 * progress updater. They close over this activity and are reused for its whole life.
	 */
	public Audio540306() {
		playerType = PlayerType.STREAM;

		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;

		serviceBound = false;
		bindRequested = false;

		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;

		blinkVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;

		audioConnection = new ServiceConnection() {
			// Runs when the audio service binds. It adopts the service, redraws the controls,
			// resumes blinking if playback is paused, reconciles the two playlists, and then plays
			// any pending auto-play or refresh track.
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder service) {
				// The binder exposes the service through serviceRef; the null checks below cover a
				// reference that yields null.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;

				updateControls();

				// onStop stopped the blinker, so a service found paused on this screen's playlist
				// restarts it here.
				if (audioService != null && isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service receives this playlist. A matching one replaces the local
					// field, so the activity, the service and the adapter all reference the
					// service's instance. A non-empty service playlist that does not match is left
					// alone, and isPlayingCurrentPlaylist then stays false.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// The auto-play track takes priority over a pending refresh, which plays track
					// 0. Both branches clear pendingRefresh, so a later reconnect does not play
					// again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else {
						if (pendingRefresh) {
							playTrackAt(0);
							pendingRefresh = false;
						}
					}
				}

				// The indicators follow the saved modes rather than the service's, because
				// setShuffleMode and setRepeatMode store every change.
				updateShuffleIndicator(getSavedShuffleMode());
				updateRepeatIndicator(getSavedRepeatMode());
			}

			// Only the flag is cleared; audioService keeps its last reference, so
			// isPlayingCurrentPlaylist can still see the service after a disconnect.
			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// The cache file is selected before the per-screen file is merged into it. The
				// sync task starts last, so it reads the merged records.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio540306_cache.dat");
				syncTask = new CacheSyncTask();
				syncTask.activity = Audio540306.this;
				syncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheRef = null;
			}
		};

		// Blinks the current time while playback is paused
		blinker = new BlinkRunner(
			new Runnable() {
				@Override
				public final void run() {
					// Each run shows the time if the flag is set and hides it otherwise, then
					// flips the flag. Because the flag starts false, the first run hides the time
					// and the next one shows it.
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
		);

		// Updates the seek bar and the current time once, then reposts itself after 1000 ms while
		// the service reports playing, so the chain ends by itself when playback pauses or stops.
		// A position of -1 shows "0:00" as the time.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts that are non-empty, e.g. title
	 * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". Without a title, the URL
	 * is used instead. A non-empty result is wrapped in the listening_to string; without title and
	 * URL, or for a null item, it stays empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					// Separators go only between present parts, in the order artist, album, year.
					// Artist "X" and year "1999" with no album give " (X, 1999)", and a year alone
					// gives " (1999)".
					String extra = " (";
					if (hasArtist) {
						extra += artist;
						if (hasAlbum) {
							extra += ", " + album;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else {
						if (hasAlbum) {
							extra += album;
							if (hasYear) {
								extra += ", " + year;
							}
						} else {
							if (hasYear) {
								extra += year;
							}
						}
					}
					extra += ")";
					nowPlayingText += extra;
				}

				// For remote and live items, the URL is appended after a space.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * Starts the set-as-sound action for a menu type (1, 2 or 3) and a track position. Both are
	 * stored first so a permission callback can finish the job later. If the storage permission is
	 * already held, the action runs now and the stored values go back to -1. Menu type 3 becomes
	 * setAsSound type 4, while 1 and 2 pass through, matching the codes getSoundTypeName accepts.
	 */
	private void checkPermissionAndSetSound(int type, int position) {
		requestCode = type;
		pendingTrackIndex = position;
		int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (perm == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
			}

			requestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// When a rationale is due, the request waits on the confirm dialog. Its OK button
			// requests the permission with the stored menu type as the request code, and any other
			// outcome clears the stored values. Otherwise the permission is requested directly,
			// keyed by the same type, so onRequestPermissionsResult can map it back.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								requestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio540306.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									requestCode
								);
								break;
							default:
								requestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				};

				this.showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							requestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. onCreate passes 86400000 (one day) normally and 0 when track info state is
	 * being restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.action.LOAD", null, this, Audio540306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540306_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void setTrackInfo(AudioItem item, LookupResult result) {
		String shoutcast = "";

		// LookupResult.empty() is compared by reference. With a result, the title becomes the item
		// title, two line separators, then the lookup description: "Song" with "Live set" gives
		// "Song", a blank line, then "Live set". An empty description leaves only the title.
		if (result != null && result != LookupResult.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = result.getDescription();

			if (trackInfoTitle.length() > 0) {
				trackInfoTitle = item.title + eol + eol + trackInfoTitle;
			} else {
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline status, current and unique listeners, peak,
			// maximum and bitrate. They are joined by the platform line separator, with none after
			// the last line.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;

			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set to empty on each call, so onPrepareDialog hides their
		// sections. The description comes from the item, not from the lookup.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Receives each lookup's result, or LookupResult.empty() for a live URL equal to lastBadHtml.
	 * The task fields are cleared at once, while the dialog swap is posted to the handler.
	 * removeDialog(3) discards the progress dialog so the next lookup builds a new one.
	 * setTrackInfo then fills the fields that onPrepareDialog(2) reads when showDialog(2) runs,
	 * and the scroll position is reset to the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final LookupResult result) {
		currentTask = null;
		this.pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE keeps the current icon and uses
	 * activeColor. Any other value takes the default branch, which sets icon and tint itself and
	 * returns before the shared setColorFilter.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int color;

			switch (order) {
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
	 * Applies an order to the local playlist, shuffling it for SHUFFLE, then to the service's
	 * playlist. It redraws the indicator, stores the order under "PLAYLIST_MODE", and shows the
	 * message unless it is null or empty, as the options-menu callers pass.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			// The service's list is reshuffled only when there is no local playlist or the
			// service's list does not match it; a matching list is the one already shuffled above.
			if (order == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so getSavedShuffleMode can rebuild it with valueOf.
				// commit writes synchronously, before the toast appears.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in activeColor through the final setColorFilter.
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
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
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

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, and stores
	 * the enum name under "REPEAT_MODE" for getSavedRepeatMode. A null or empty message skips the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which code. Dismissing by
	 * back press or an outside touch reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause instead of play only when state is true and the service holds this screen's
	 * playlist, so a service playing another list still shows play here. The button views are
	 * looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean showPause = false;
		if (state && isPlayingCurrentPlaylist()) {
			showPause = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				// Only one of play and pause takes layout space.
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Resolves a cache file name to a path through the cache service and checks that the file
	 * exists. It returns false without a bound service or for a null or empty name. CacheSyncTask
	 * calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Returns true for a non-null string that differs from lastBadHtml, so with lastBadHtml null
	 * any non-null URL counts as new; null input gives false. onPrepareDialog uses it to choose
	 * between a live lookup and an immediate empty result.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean result;
		if (html == null) {
			result = false;
		} else {
			if (!html.equals(lastBadHtml)) {
				return true;
			}

			result = false;
		}

		return result;
	}

	/**
	 * Blanks all six track info strings, so a prepared dialog would show the no-title text and
	 * hide every other section.
	 */
	static void resetTrackInfo(Audio540306 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/**
	 * Removing dialog 2 makes the next showDialog(2) run onCreateDialog again with a freshly
	 * inflated view.
	 */
	static void updateTrackInfoFields(Audio540306 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Makes the next prepared track info dialog scroll to the top.
	 */
	static void prepareTrackInfoDialog(Audio540306 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Keeps the same bookkeeping as checkPermissionAndSetSound. Here the confirm dialog's OK
	 * button opens the system screen for letting this package write system settings, with request
	 * code 50, and onActivityResult resumes from there. Cancel, any other button, or a dismissed
	 * dialog clears the stored values.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		requestCode = type;
		pendingTrackIndex = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(android.content.DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							requestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev546104.app982002"));
							startActivityForResult(intent, 50);
							break;
						}
						default: {
							requestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					requestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's place
	 * in it. Without a service or a new list it does nothing, and a service with no playlist
	 * simply receives the new one.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.prepare();

				// Both callers assign the new list to the playlist field first, so this compares
				// the service's list with newPlaylist itself; when they are equal, only the
				// playback state is copied. A service list that neither equals nor matches the new
				// one is left in place by returning early.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}

					// The service list's index is reused only when the item there is the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item, then by its URI. Example: the service plays X, its list points at Y,
					// and X sits at 4 in the new list, so 4 becomes current. A result failing
					// isValidIndex, such as -1 when X is absent, leaves the index unchanged.
					int index = current.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so a later savePlaylistState
				// stores the same state the service reports.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages. The single Toast is created with empty text and then
	 * updated, so repeated calls reuse it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Picks the control colors. A color of -1 means the active color is resolved from the
	 * toolbar_theme attribute, and if that attribute resolves to 0 the previous activeColor stays.
	 * onCreate passes -1; onToolbarSwatchReady passes its detailColor.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int [] attributes = new int[]{R.attr.toolbar_theme};
			int styleRes = ThemeUtils.resolveThemeAttr(this, attributes[0]);

			if (styleRes != 0) {
				Context themeContext = ThemeUtils.loadTheme(this, styleRes);
				activeColor = ThemeUtils.getThemeColor(themeContext);
			}
		} else {
			activeColor = color;
		}

		// inactiveColor starts equal to activeColor and, when the toolbar theme resolves, becomes
		// that theme's secondary color for it. The shuffle and repeat indicators take
		// inactiveColor, and every other control takes activeColor.
		inactiveColor = activeColor;
		int[] attributes = new int[]{R.attr.toolbar_theme};
		int styleRes = ThemeUtils.resolveThemeAttr(this, attributes[0]);

		if (styleRes != 0) {
			Context themeContext = ThemeUtils.loadTheme(this, styleRes);
			inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackLabel = (TextView) findViewById(R.id.track_title);

		if (trackLabel != null) {
			trackLabel.setTextColor(activeColor);
		}

		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);

		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks each condition in turn, showing a long toast at the first that fails: external
	 * storage mounted, playlist present, a valid position, a non-live item, and telephony for type
	 * 1 (ringtone). It then starts SetRingtoneService with the item, the playlist folder and the
	 * type, and results come back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(setRingtoneIntent);
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and caches it; onStop does not reset this one, unlike the
	 * seek bar and title.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds "audio_event" by lower-casing "Audio" and appending the suffix.
	 */
	private static String getEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase());
		builder.append("_event");
		return builder.toString();
	}

	/**
	 * Plays the track at a position. It marks the track current in the local list and reads the
	 * item through the adapter; when both the item and the service exist, it hands the list to the
	 * service and starts the play action with the position as TRACK_INDEX. Clearing trackTitleView
	 * forces setTrackTitle to look the view up again. onCreate must have set recyclerView first.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (AudioItem) (adapter != null ? adapter.getItem(position) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", position);
			this.startService(intent);
			trackTitleView = null;

			// If not yet bound, binding with BIND_AUTO_CREATE runs updateControls from
			// onServiceConnected; otherwise the controls are updated now.
			if (!serviceBound) {
				bindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Maps the setAsSound type codes 1, 2 and 4 to display names; any other code throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the no_track
	 * comparisons still see the latest title.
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
	 * Builds a playlist shell from the saved modes, registers it as the manager's current
	 * playlist, and sends EXPAND with the four resource array ids and the file name. The resource
	 * arrays travel as extras, unlike onCreate's direct build. SAVE_AFTER_EXPANDING asks the
	 * manager to write the result, and PLAYLIST_EXPANDED later swaps it in and stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio540306_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio540306/playlist_982002_546104_540306";
		expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		expander.order = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = this.getClass().getName();
		Audio540306_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540306_track_files);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540306_track_titles);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540306_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540306_track_types);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540306_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.updateRefreshIcon();
	}

	/**
	 * Creates the adapter on the first call and afterwards only gives it the current playlist. It
	 * restores the saved scroll row and then settles any pending auto-play or refresh.
	 * recyclerView is null only before onCreate sets it, and the method returns early then.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540306);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// "listIndex" lives in the activity's own preferences file, written by savePlaylistState,
		// unlike the modes kept in getPrefs.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A pending auto-play is consumed here whether or not it plays, so a later service
			// connection cannot play it again.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());

				// With no parentheses, && binds first: play when the service is preparing a track,
				// or when it is paused on a different playlist.
				if (audioService.isPreparing() || audioService.isPaused() && !matches) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingRefresh = false;
			} else {
				if (pendingRefresh) {
					boolean matches = playlist.matches(audioService.getPlaylist());

					if (audioService.isPreparing() || audioService.isPaused() && !matches) {
						playTrackAt(0);
					}

					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes are kept in a shared file with this fixed name, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev546104.app982002.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with OFF as the default; a stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
	 * fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.PlaylistOrder getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder order = null;

		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
			order = Playlist.PlaylistOrder.valueOf(name);
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Records the first fully visible row (0 when findFirstCompletelyVisibleItemPosition returns
	 * -1), plus the playlist's playback state name and current index. Nothing is written before
	 * the layout manager exists. It runs on every pause and before a refresh so
	 * refreshPlaylistView can restore the row.
	 */
	private void savePlaylistState() {
		int firstPosition = 0;

		if (layoutManager != null) {
			int findFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirst != -1) {
				firstPosition = findFirst;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when both the service and the playlist exist and Playlist.matches accepts the service's
	 * list. Controls, receivers and menu actions use it to decide whether playback concerns this
	 * screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			isPlaying = playlist.matches(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on earlier releases there is no runtime
	 * check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean writable = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writable = Settings.System.canWrite(this);
		}

		return writable;
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as support.
	 */
	private boolean hasTelephony() {
		boolean hasPhoneSupport = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneSupport = false;
		}

		return hasPhoneSupport;
	}

	/**
	 * If the refresh item exists, its action view becomes the progress layout and no replay is
	 * needed. Otherwise progressSpinning stays true, so onCreateOptionsMenu applies the spinner
	 * once the item is inflated.
	 */
	private void updateRefreshIcon() {
		boolean start = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			start = false;
		}

		progressSpinning = start;
	}

	/**
	 * Restores the plain refresh item and drops any pending replay.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressSpinning = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * on each call because onStop clears it. If the service is not playing this screen's playlist,
	 * everything is reset to an idle "0:00" and no_track state. Otherwise duration and position
	 * come from the service, the progress chain starts while playing, and touch seeking is wired.
	 */
	private void updateControls() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null) {
			String time;

			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no view, no text or the
					// no_track text is showing, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);
					// A duration of -1 keeps the total at "0:00", just as a position of -1 does
					// for the current time above.
					int duration = audioService.getDuration();
					time = "0:00";

					if (duration != -1) {
						time = TimeFormat.format(duration);
					}

					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only touch changes are acted on, which excludes the setProgress calls from the
				// updater and the receivers. The service seeks only while it plays this screen's
				// list, but the time text follows the finger either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the same file that
	 * startPlaylistLoad reads; PLAYLIST_SAVED needs no handling in the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.action.SAVE", null, this, Audio540306_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540306_playlist.json");
		Audio540306_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Stops the blinker and forces the time visible, so a stop between blinks does not leave it
	 * hidden. Without a cached time view, the blinker is left running.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the saved modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Row taps with a negative position are ignored; any other position is played through
	 * playTrackAt.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a row. Each entry uses the track position as its item id, and
	 * its group id selects the action in onContextItemSelected: 6 shows track info, 1 to 3 set a
	 * sound, and 4 shares. An invalid position adds nothing, and the ringtone entry also requires
	 * telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}

		AudioItem item = playlist.getItem(pos);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled && hasTelephony()) {
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540306_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed, the
	 * stored request resumes with the storage-permission step; if not, it is dropped. Other codes
	 * pass only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();

			if (canWrite) {
				if (this.requestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetSound(this.requestCode, pendingTrackIndex);
				}
			} else {
				this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands the playlist to the service and starts at the list's
	 * current index (0 without a list). Pause and stop forward to the service. Clicks arriving
	 * before the service is bound do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Playlist.RepeatMode currentMode;
			String message;

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, the service changes the track. Otherwise only
				// the local current index moves and the rows redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					this.startService(intent);
					return;
				}

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
					return;
				}

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved order, not the
				// playlist's own field.
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();

				if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, message);
					return;
				}

				message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, message);
				return;
			} else if (id == R.id.indicator_repeat) {
				// Cycles the saved mode OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast
				// naming the new mode.
				currentMode = getSavedRepeatMode();

				switch (currentMode) {
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
						default:
							break;
				}

				return;
			} else {
				return;
			}
		}

	}

	/**
	 * Handles a context-menu choice, reading the track position from the item id; -1 or an unknown
	 * group falls to super. Groups 1 to 4 come from onCreateTrackContextMenu. Groups 6 and 11 to
	 * 19 cover track info, cached playback, download, cancel, play, pause, stop, restart and
	 * delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// Setting a sound first needs write-settings access, then the storage permission;
				// each missing grant detours through its own request and resumes afterwards.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				// Shares a text/plain message built from the chosen item through a chooser-less
				// ACTION_SEND; a missing playlist or item shows an error toast instead.
				case 4:
					if (shareEnabled) {
						Intent intent = null;

						int errorId;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);

								// This fallback applies only to an empty text, which
								// buildNowPlayingText returns for an item with neither title nor
								// URL.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}
						} else {
							errorId = R.string.error_no_playlist;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				default:
					switch (item.getGroupId()) {
						// Stores the item and opens progress dialog 3, whose onPrepareDialog
						// starts the lookup that ends in onTrackInfoLoaded.
						case 6:
							if (playlist != null) {
								AudioItem track = playlist.getItem(position);
								if (track != null) {
									track.source.isLive();
									pendingItem = track;
									showDialog(3);
								}
							}
							break;
						// Only cacheable, non-live items qualify. A play intent for this position
						// and playlist is wrapped in a PendingIntent, with a second PendingIntent
						// that reloads the playlist file nested inside it. Each uses a new
						// IdGenerator request code, so the system does not merge it with an
						// earlier PendingIntent. The download then autoplays through that intent,
						// either via the bound cache service or via a DOWNLOAD intent.
						case 11:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
									int requestCode = IdGenerator.next();
									Playlist p = playlist;
									String title = audioItem.title;
									Intent intent = new Intent("com.mivorio.dev546104.app982002.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", position);
									intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);

									if (p != null) {
										intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_ID", p.id);
									}

									intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_MANAGER_PREFIX", Audio540306_PlaylistManager.getActionPrefix());

									if (title != null && !title.isEmpty()) {
										intent.putExtra("com.mivorio.dev546104.app982002.extra.TITLE", title);
									}

									Intent loadIntent = Audio540306_PlaylistManager.createLoadIntent(this, "Audio540306_playlist.json");
									intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

									if (pending != null) {
										if (cacheService != null) {
											cacheService.enqueueDownload(audioItem.uri, false, true, pending);
										} else {
											Intent downloadIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT", pending);
											this.startService(downloadIntent);
										}
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
							}
							break;
						// Downloads without autoplay, under the same cacheable and non-live rules
						// as group 11.
						case 12:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
									}
								}
							}

							break;
						// Cancelling needs the bound cache service; without it nothing happens.
						case 13:
							if (playlist != null && cacheService != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									cacheService.cancelDownload(audioItem.uri);
								}
							}
							break;
						// Both groups play the track like a row tap.
						case 14:
						case 15:
							playTrackAt(position);
							getEventName();
							getActivityTitleForAnalytics();
							break;
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing.
						case 16:
							if (audioService != null && playlist != null) {
								boolean enabled = false;

								if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
									enabled = true;
								}

								if (enabled) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
							break;
						case 17:
							if (audioService != null && playlist != null) {
								boolean enabled = false;

								if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
									enabled = true;
								}

								if (enabled) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									this.startService(intent);
								}
							}
							break;
						// Restarts from zero. The current track of the service's list is seeked to
						// 0, and its stored progress is reset through the cache service when one
						// is bound. Any other track only has its stored progress reset. Rows
						// redraw only if something changed.
						case 18:
							if (audioService != null && playlist != null) {
								boolean changed = false;

								if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									audioService.seekTo(0);
									if (cacheService != null) {
										cacheService.updateProgress(playlist.getUrl(position), 0);
									}
									changed = true;
								} else {
									if (cacheService != null) {
										cacheService.updateProgress(playlist.getUrl(position), 0);
										changed = true;
									}
								}

								if (changed) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
						// Deletes the cached copy, falling back to a DELETE intent to
						// AudioCacheService while it is unbound.
						case 19:
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									if (cacheService != null) {
										cacheService.deleteCached(audioItem.uri);
									} else {
										Intent deleteIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", audioItem.uri);
										this.startService(deleteIntent);
									}
								}
							}

							break;
						default:
							return super.onContextItemSelected(item);
					}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the screen in order: inflates the controls, wires click listeners, sets up the list,
	 * restores dialog and title state, reads the auto-play extra, then starts or waits for the
	 * playlist. Binding and receivers wait for onStart, so the first playlist broadcast handled
	 * here depends on onStart having registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio540306_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id, which later lookups use.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView is set before anything reads its adapter; setHasFixedSize tells
		// RecyclerView that content changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo = false;

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		Playlist.PlaylistExpander expander;

		// Dialog state is restored here; restoringTrackInfo marks that a dialog was open or a lookup
		// pending, which forces a fresh playlist load below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. The value is kept until a service connection or a playlist
			// view refresh consumes it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file, with the
		// refresh action shown. A plain one is built straight from the four resource arrays and
		// shown at once.
		if (!Audio540306_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540306_track_types, R.array.Audio540306_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio540306/playlist_982002_546104_540306";
				expander = expander.withResources(this, R.array.Audio540306_track_files, R.array.Audio540306_track_titles, R.array.Audio540306_track_descriptions, R.array.Audio540306_track_types);
				expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				expander.order = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are computed only on a fresh start, since
			// restored state already supplied them. The playlist arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540306_track_types, R.array.Audio540306_track_files);
			}

			if (Audio540306_PlaylistManager.isExpanding(this)) {
				this.updateRefreshIcon();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog,
	 * and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the running lookup and removes the dialog, so the next lookup builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Promotes share to an always-visible action with its icon, or removes it when sharing is off.
	 * The refresh item is kept only for expandable playlists and gets any spinner requested before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			boolean shareFound = false;
			if (item != null) {
				shareFound = true;
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareFound && item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinning) {
				updateRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Loads the content ad again after the base class's delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference, so late callbacks find no task or
	 * service.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options items. Items that set handledMenuItem return true directly, and the rest
	 * fall through to super, whose answer is returned. Repeat items act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledMenuItem = false;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledMenuItem = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledMenuItem = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledMenuItem = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledMenuItem = true;
				}
				break;
			}
			// Prefers the service's current track: its title unless empty or no_track, then its
			// URI for remote items. Example: title "Song" with a remote item gives the
			// listening_to text for "Song" followed by a space and the URI. Without a service
			// track, the local current item goes through buildNowPlayingText, and an empty result
			// falls back to the app name.
			case R.id.share: {
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handledMenuItem = true;
				break;
			}
			// The shuffle items apply the order but leave handledMenuItem false, so
			// super.onOptionsItemSelected also runs and decides the return value.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}

				handledMenuItem = true;
				break;
			}
			// Saves the scroll row first, so the expanded list can return to it.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handledMenuItem = true;
				break;
			}
			default:
				break;
		}

		if (! handledMenuItem) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and playback info on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills the dialogs just before they show. Dialog 2 gets the stored track info strings. Dialog
	 * 3 starts the lookup for pendingItem, choosing the task by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;

					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}

					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each of the five sections (heading, line, text) is shown only when its string is
				// non-empty; otherwise all three views are GONE so no empty heading remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						// The restore is posted so it runs after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// pendingItem is copied to a final local for the callbacks, which pass it to
			// onTrackInfoLoaded when the task reports.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				String url;

				// A live item's URL goes to HtmlMetadataTask only when isNewErrorHtml accepts it;
				// otherwise an empty result is delivered at once and the dialog shows only the
				// title and description.
				if (item.source.isLive()) {
					url = item.uri;

					if (isNewErrorHtml(url)) {
						pendingItem = item;
						TrackInfoTask.Listener textCallback = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(LookupResult result) {
								onTrackInfoLoaded(item, result);
							}
						};
						HtmlMetadataTask htmlTask = new HtmlMetadataTask(textCallback);
						currentTask = htmlTask;
						htmlTask.execute(new String[]{url});
					} else {
						this.onTrackInfoLoaded(item, LookupResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(LookupResult result) {
							onTrackInfoLoaded(item, result);
						}
					};

					// An asset is opened from the playlist folder joined with the item URI, e.g.
					// "Audio540306" and "a.mp3" give "Audio540306/a.mp3", and its descriptor is
					// read by LocalTrackInfoTask. An empty folder uses the URI alone.
					if (item.isAsset()) {
						LocalTrackInfoTask assetTask = new LocalTrackInfoTask(callback);
						currentTask = assetTask;

						try {
							String assetName = item.uri;
							// A restored screen may still be loading its list; its folder is the
							// screen's name.
							String assetFolder = playlist != null ? playlist.folder : getClass().getSimpleName();

							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										dismissDialog(3);
										showToast(getString(R.string.no_audio_info_available));
									}
								});
							}
						}
					} else {
						// Any other item is treated as remote and its URI is read by
						// RemoteMetadataTask.
						url = item.uri;
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{url});
					}
				}
			} else {
				// Dialog 3 shown without a pending item, for example after a cancel, is closed
				// again with the no-info toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialog(3);
							showToast(getString(R.string.no_audio_info_available));
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle order and repeat mode, so the menu
	 * reflects the stored state rather than the playlist fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				int id;

				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
				}

				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu types from checkPermissionAndSetSound, mapped to sound
	 * types 1, 2 and 4. A denial does nothing. The stored request is cleared in every case,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, refreshes the ad and brings the list up to date from the manager's
	 * status: EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day maximum
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAd();
			PlaylistStatus status = Audio540306_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(86400000L);
				}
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
	 * Marks the instance as retained across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
	 * while it is showing; otherwise the key is absent and onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start cycle with the START action, and binds the cache
	 * service on every start to pair with the unconditional unbind in onStop. Receivers are
	 * registered only when absent. updateControls runs at once, before the connection arrives, so
	 * the idle state shows until onServiceConnected redraws.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app982002.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app982002.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app982002.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
	 * sync task, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio540306_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindRequested) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// The blinker holds this screen; onServiceConnected starts it again after onStart binds.
		stopBlinking();
	}

	/**
	 * A vibrant color other than -1 colors the controls bar; detailColor goes to
	 * applyToolbarColors, where -1 means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int detailColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(detailColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Supplies the layout the base activity uses as the content view.
	 */
	@Override
	protected void setContentView() { this.setContentView(R.layout.audio_main); }

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app982002.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback, in the background, for every
	 * track in the playlist. The creator sets activity before execute. With a service, it also
	 * marks the current track as streaming, playing or paused and stops stale playing marks;
	 * without one, it only checks files. A true result means a record changed and the rows need
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio540306 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean result = false;
			Playlist playlistNow = activity.playlist;

			if (playlistNow != null && activity.cacheService != null) {
				boolean allowStorageAccess = CachePreferences.isStorageAvailable();
				boolean downloadingAllowed = CachePreferences.isConnected();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Tracks from another playlist are compared with AudioItem.empty(), so none
					// counts as the current track.
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isSameTrack = audioItem.isSameTrack(currentTrack);

							if (activity.cacheService.isKnown(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A pinned entry whose file is missing, or whose storage is
								// unavailable, gets setItemFlag false. An unpinned DOWNLOADED
								// entry gets setItemFlag true if its file is present, and is reset
								// to NONE if not.
								if (cacheItem.pinned) {
									if (!(allowStorageAccess && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStorageAccess && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only while connected and only for
								// cacheable, non-live items. When downloading is not allowed,
								// PLAYING or STREAMING marks on anything but the service's current
								// track become STOPPED.
								if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its record
							// untouched.
							if (isSamePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service, the same file checks apply; entries left unchanged are
					// skipped with continue, and each changed entry sets the result.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;

							if (activity.cacheService.isKnown(url)) {
								CacheItem item = activity.cacheService.getItem(url);

								if (item.pinned) {
									if (allowStorageAccess && activity.isCachedFilePresent(item.fileName)) {
										continue;
									}

									activity.cacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowStorageAccess && activity.isCachedFilePresent(item.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * Redraws rows only when the run finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist with the saved modes, sync it to the service and redraw. NOT_LOADED falls back to
	 * expanding the resource arrays. Errors stop the spinner only for a failed expansion, and
	 * SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loaded;
			String action = intent.getAction();
			String status;

			if ("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service's list is compared before the playlist field is replaced. An absent
				// service list also counts as a match, so matches is true only when audioService
				// was non-null.
				boolean matches = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						matches = true;
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				loaded = Audio540306_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saving right after loading publishes the loaded list as the manager's
					// current playlist and writes it back under the same file name.
					savePlaylist();

					// A matching service is given the new instance directly, even when
					// applyPlaylistToService returned early.
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else {
				if ("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					// Same installation as for a load, without the save or the control redraw, and
					// the refresh spinner stops whether or not a playlist arrived.
					if ("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean matches = false;

						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();

							if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
								matches = true;
							}
						}

						Playlist.RepeatMode repeatMode = getSavedRepeatMode();
						Playlist.PlaylistOrder order = getSavedShuffleMode();
						loaded = Audio540306_PlaylistManager.getCurrentPlaylist();

						if (loaded != null) {
							playlist = loaded;
							playlist.repeatMode = repeatMode;
							playlist.order = order;
							applyPlaylistToService(playlist);
							refreshPlaylistView();
							updateModeIndicators();

							if (matches) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}

						stopRefreshSpinner();
					} else {
						if (!"com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
							if ("com.mivorio.dev546104.app982002.Audio540306.PlaylistManager.broadcast.ERROR".equals(action)) {
								status = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS");
								if (status != null) {
									// valueOf throws IllegalArgumentException for a status name
									// that is not a PlaylistStatus constant.
									PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

									switch (playlistStatus) {
										case ERROR_SAVING:
										case ERROR_LOADING:
											break;
										case ERROR_EXPANDING:
											stopRefreshSpinner();
											break;
										default:
											break;
									}
								}
							}

						}
					}
				}
			}

		}
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
	 * playlist; anything else returns at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			String str;
			if ("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED".equals(action)) {
				str = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(str);

				// Stopped resets seek, time and buttons. Preparing shows the service's title with
				// the pause button. Paused starts the blinker. Playing redraws everything through
				// updateControls and stops blinking. The rows redraw after each state change.
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped track clears the title unless no_track is showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Preparing:
						if (audioService != null) {
							str = audioService.getTrackTitle();
							setTrackTitle(str);
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.mivorio.dev546104.app982002.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
				} else {
					// An empty or missing text shows no_track. A non-empty text is blanked when
					// the service is stopped and the title is not no_track, e.g. "Song" arriving
					// after a stop shows "".
					if ("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						str = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.NOW_PLAYING_TEXT");
						if (str != null && str.length() != 0) {
							if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
								str = "";
						} else {
							str = getString(R.string.no_track);
						}

						setTrackTitle(str);
					} else {
						// Only ERROR acts here, showing its message as the title; TRACK_CHANGED
						// and other actions fall through with no effect.
						if (!"com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED".equals(action)
								&& "com.mivorio.dev546104.app982002.broadcast.ERROR".equals(action)) {
							str = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE");
							if (str != null) {
								setTrackTitle(str);
							}
						}
					}
				}
			}

		}
	}
}
