/*
 * Robolectric tests that bind AudioService, give it a three-track asset playlist and send it play,
 * pause, next and previous intents. ShadowMediaPlayer reports a length of DURATION ms for every
 * source, so a track's completion is reached by advancing the main looper by that time. A local
 * receiver records each STATE_CHANGED state, or the now-playing text when there is no state, into
 * events. send clears that list, starts the service with a rising startId, idles the main looper
 * and returns a copy of what arrived.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev546104.app982002.";
	private static final int DURATION = 1000;

	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Raised before each start command, so every intent gets its own start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// every track (the assets open as file descriptors) plays for one second once prepared
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				// A now-playing broadcast has no state extra, so its text is recorded instead.
				events.add(state != null ? state : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
			}
		}, filter);
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		// Parallel arrays give the file names, titles, descriptions and kinds; the first argument
		// is the owning screen's class name, which the notification reopens.
		playlist = new Playlist.PlaylistExpander(P + "Audio540304", "Tones")
				.expand(new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}, new String[] {"A", "B", "C"},
						new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
				.build();
		service.setPlaylist(playlist);
	}

	private List<String> send(String action, int trackIndex) {
		events.clear();
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(events);
	}

	@Test
	public void playsPausesAndMovesThroughTheIntents() {
		// Play at index 1 sends the title B first, then Preparing and Playing.
		assertEquals(Arrays.asList("B", "Preparing", "Playing"), send(service.getPlayAction(), 1));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), -1));
		assertEquals(Arrays.asList("C", "Preparing", "Playing"), send(service.getNextAction(), -1));
		assertEquals(Arrays.asList("B", "Preparing", "Playing"), send(service.getPrevAction(), -1));
		assertEquals(DURATION, service.getDuration());
		// the playback notification reopens the owning screen
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(P + "Audio540304", open.getComponent().getClassName());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsLoadThenPlays() {
		Context app = RuntimeEnvironment.getApplication();
		Intent load = new Intent(P + "Audio540306.PlaylistManager.action.LOAD", null, app, Audio540306_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", P + "Audio540306")
				.putExtra(P + "extra.TITLE", "Loading")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// This play names another playlist id and carries a load PendingIntent; the service is
		// expected to show the given title and fire the load.
		controller.withIntent(play).startCommand(0, ++startId);
		assertEquals("Loading", service.getTrackTitle());
		assertEquals(load.getAction(), shadowOf((android.app.Application) app).getNextStartedService().getAction());

		Playlist other = new Playlist.PlaylistExpander(P + "Audio540306", "Other")
				.expand(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"A", "B"},
						new String[] {"", ""}, new String[] {"asset", "asset"})
				.build();
		// The loaded playlist reuses the asset folder of the first screen, where the tone files
		// are.
		other.folder = "Audio540304";
		// onPlaylistLoaded is static; after idling, the waiting play is applied to the loaded
		// playlist at index 1 and starts playing.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void completionOfTheLastTrackStopsOrWrapsByRepeatMode() {
		// Playing the last track under the default repeat mode, one DURATION later the service
		// stops.
		send(service.getPlayAction(), 2);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals(Arrays.asList("Stopped"), events);

		// With ALL_TRACKS the end of the last track wraps to index 0 and plays A.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 2);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		assertEquals(Arrays.asList("A", "Preparing", "Playing"), events);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aDownloadedRemoteTrackPlaysFromTheCacheAndOthersStream() {
		AudioCacheMap cache = new AudioCacheMap(null);
		// Only the first URL has a downloaded path in the shared map registered under
		// audio_cache.dat, so it plays from that path and the second streams.
		cache.setPath("http://127.0.0.1/cached.mp3", "/data/cached.mp3");
		cache.setDownloaded("http://127.0.0.1/cached.mp3", true);
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		try {
			service.setPlaylist(new Playlist.PlaylistExpander(P + "Audio540304", "Remote")
					.expand(new String[] {"http://127.0.0.1/cached.mp3", "http://127.0.0.1/other.mp3"},
							new String[] {"Cached", "Other"}, new String[] {"", ""}, new String[] {"remote", "remote"})
					.build());
			send(service.getPlayAction(), 0);
			assertEquals(false, service.isStreaming());
			send(service.getPlayAction(), 1);
			assertEquals(true, service.isStreaming());
		} finally {
			// Cleared in finally, so the static registry entry does not carry into other tests.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}
}
