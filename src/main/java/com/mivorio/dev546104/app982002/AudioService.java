package com.mivorio.dev546104.app982002;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens start it with the actions below and
 * bind to it for its state; it answers with local broadcasts and a notification while it has a
 * track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String P = "com.mivorio.dev546104.app982002.";
	static final String ACTION_PLAY = P + "audio.action.PLAY";
	static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	static final String ACTION_STOP = P + "audio.action.STOP";
	static final String ACTION_PREV = P + "audio.action.PREV";
	static final String ACTION_NEXT = P + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = P + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	static final String ERROR = P + "broadcast.ERROR";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The live instance, for the managers' static hooks. */
	private static volatile AudioService running;

	/** Track index that PLAY uses without TRACK_INDEX. */
	public int startIndex;

	/**
	 * Runnables posted from the managers' worker threads run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Playlists replaced by their expanded copies, by id: their current track and state are restored. */
	private final Map<String, Playlist> expandedPlaylists = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	/** The current track is read from the network, not from an asset, a file or the cache. */
	private boolean streaming;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private boolean autoStart;
	private String trackTitle;
	private int playerType;
	/** A PLAY for a playlist that is being loaded: its id and track index. */
	private volatile String waitingPlaylistId;
	private int waitingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		running = this;
	}

	@Override
	public void onDestroy() {
		running = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent acts as no action.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the last player type stays.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming another playlist waits for that playlist to load; one naming the
			// current playlist, or none, plays at once.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				waitForPlaylist(id, index, intent.getStringExtra(EXTRA_TITLE),
						intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				// A direct PLAY drops any earlier wait, so a late load of that playlist starts
				// nothing.
				waitingPlaylistId = null;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Only Playing can pause; in Preparing there is nothing started to pause.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** Shows the title and has the playlist loaded; onPlaylistLoaded then plays the track. */
	private void waitForPlaylist(String id, int index, String title, PendingIntent loadIntent) {
		waitingPlaylistId = id;
		waitingTrackIndex = index;
		setTrackTitle(title);
		// Without a load intent the wait lasts until the playlist is loaded by other means.
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// Clears the wait, so a later load of this playlist starts no playback.
				waitingPlaylistId = null;
				sendError(getString(R.string.error_playing_track));
			}
		}
	}

	/**
	 * Plays a track of the playlist, or resumes it when it is the paused current track. An invalid
	 * index falls back to startIndex.
	 */
	private void play(int index) {
		Playlist p = playlist;
		if (p == null) {
			sendError(getString(R.string.error_playing_track));
			return;
		}
		if (!p.isValidIndex(index)) {
			// If startIndex is invalid too, getItem gives null and an error is sent.
			index = startIndex;
		}
		AudioItem item = p.getItem(index);
		if (item == null) {
			sendError(getString(R.string.error_playing_track));
			return;
		}
		// Resumes only when the paused player holds this very track; otherwise a new player is
		// built.
		if (state == PlaybackState.Paused && index == p.getCurrentIndex() && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// One MediaPlayer per track; the old one is released first.
		release();
		p.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;
		try {
			if (item.isAsset()) {
				// Assets live under the playlist's folder, e.g. folder "RadioActivity" and uri
				// "a.mp3" give "RadioActivity/a.mp3".
				String path = p.folder != null && !p.folder.isEmpty() ? p.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					// An asset descriptor covers a slice of the APK, so offset and length must go
					// with it.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// setDataSource has taken what it needs, so our descriptor is closed here.
					fd.close();
				}
			} else {
				// Only REMOTE tracks use a downloaded copy; LIVE always reads the network.
				String cached = item.isCacheable() ? AudioCacheMap.getDownloadedPath(item.uri) : null;
				// Assets, FILE tracks and cached copies are local; only uncached REMOTE or LIVE
				// count as streaming.
				streaming = cached == null && item.isRemote();
				player.setDataSource(cached != null ? cached : item.uri);
			}
		} catch (IOException e) {
			release();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track));
			return;
		}
		// Title and TRACK_CHANGED go out before Preparing, so listeners know the track when the
		// state arrives.
		setTrackTitle(item.title);
		broadcaster.sendBroadcast(broadcast(TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		// Asynchronous so the main thread does not wait on the network; onPrepared starts
		// playback.
		player.prepareAsync();
	}

	private void stop() {
		release();
		trackTitle = getString(R.string.no_track);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** ONE_TRACK plays the track again; at the end of the playlist OFF stops and ALL_TRACKS wraps. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.error_playing_track));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void setState(PlaybackState s) {
		state = s;
		if (playlist != null) {
			// Mirrored into the playlist so restore can hand it on to a reloaded copy.
			playlist.playbackState = s;
		}
		Intent intent = broadcast(STATE_CHANGED);
		intent.putExtra(P + "extra.STATE", s.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
		updateNotification();
	}

	private void setTrackTitle(String title) {
		trackTitle = title;
		Intent intent = broadcast(NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(P + "extra.NOW_PLAYING_TEXT", title);
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast(ERROR);
		intent.putExtra(P + "extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** While there is a track the service runs in the foreground; the notification reopens its screen. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// Stopped drops the foreground status and removes the notification.
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(trackTitle)
				.setOngoing(true);
		Playlist p = playlist;
		if (p != null && p.id != null) {
			// The playlist id is an activity class name, so it names the screen to open directly.
			Intent open = new Intent().setClassName(this, p.id)
					.putExtra("AutoPlayTrack", -1)
					.putExtra("fromNotification", true);
			// Request code 0 with UPDATE_CURRENT: each update replaces the extras of the one
			// pending intent.
			builder.setContentText(p.title).setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A playlist matching the current one takes over its current track and state; when autoStart
	 * is set, playback starts at startIndex.
	 */
	void setPlaylist(Playlist p) {
		// Only a new instance takes over the old state; setting the same playlist again keeps its
		// own.
		if (p != null && p != playlist) {
			restore(p);
		}
		playlist = p;
		// autoStart fires once, on the first non-null playlist.
		if (autoStart && p != null) {
			autoStart = false;
			play(startIndex);
		}
	}

	/** Gives p the current track and state of the matching playlist here, or of its pre-expansion copy. */
	private void restore(Playlist p) {
		// The pre-expansion copy is removed either way, so it is used at most once; a matching
		// current playlist with a track wins over it.
		Playlist from = expandedPlaylists.remove(p.id);
		if (playlist != null && playlist.matches(p) && hasTrack()) {
			from = playlist;
		}
		// When the track is not in p, p keeps its own index and state.
		if (from != null && p.indexOf(from.getCurrentItem()) >= 0) {
			p.setCurrentIndex(p.indexOf(from.getCurrentItem()));
			p.playbackState = from.playbackState;
		}
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** The track comes from the network rather than an asset, a local file or a cached copy. */
	boolean isStreaming() {
		return hasTrack() && streaming;
	}

	boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	int getPosition() {
		// -1 unless playing or paused; in Preparing the player has no position to report yet.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/**
	 * Ignored unless a player is playing or paused.
	 */
	void seekTo(int ms) {
		if (isPlaying() || isPaused()) {
			player.seekTo(ms);
			Intent intent = broadcast(POSITION_CHANGED);
			intent.putExtra(P + "extra.SEEK_POSITION", ms);
			broadcaster.sendBroadcast(intent);
		}
	}

	String getTrackTitle() {
		return trackTitle;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called on a manager's worker thread after a load: p takes over what the running service knows
	 * of it, and a PLAY waiting for p is served on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist p) {
		// Read once: the service may be destroyed while this runs.
		final AudioService s = running;
		if (s == null || p == null) {
			return;
		}
		// p gets the known track and state even when no PLAY waits for it.
		s.restore(p);
		// Only the playlist a PLAY is waiting for starts playback.
		if (p.id.equals(s.waitingPlaylistId)) {
			s.handler.post(new Runnable() {
				@Override
				public void run() {
					// setPlaylist and play run on the main thread, like the start commands.
					s.waitingPlaylistId = null;
					s.setPlaylist(p);
					s.play(s.waitingTrackIndex);
				}
			});
		}
	}

	/** Called before the expanded copy replaces original: keeps original's track and state for it. */
	static void onPlaylistExpanded(Playlist original) {
		AudioService s = running;
		if (s != null && original != null) {
			s.expandedPlaylists.put(original.id, original);
		}
	}
}
