package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives Audio540304_PlaylistManager as its screen does; the other managers are the same code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PRE = "com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev546104.app982002.PlaylistManager.extra.";
	private static final String FILE = "Audio540304_playlist.json";

	private final List<String> replies = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PRE + "broadcast." + reply);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				replies.add(intent.getAction().substring(PRE.length() + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	private List<String> run(Intent intent) {
		replies.clear();
		Audio540304_PlaylistManager manager = Robolectric.buildService(Audio540304_PlaylistManager.class, intent)
				.create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(replies);
	}

	private List<String> load(long maxAge) {
		Intent load = new Intent(PRE + "action.LOAD", null, app, Audio540304_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return run(load);
	}

	@Test
	public void expandsSavesAndLoadsThePlaylist() throws InterruptedException {
		// the screen's shell playlist, as it is set before EXPAND
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "com.mivorio.dev546104.app982002.Audio540304";
		Audio540304_PlaylistManager.setPlaylist(shell.build());
		Intent expand = new Intent(PRE + "action.EXPAND", null, app, Audio540304_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540304_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540304_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540304_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540304_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
		Playlist expanded = Audio540304_PlaylistManager.getPlaylist();
		// the asset m3u entry became its track
		assertEquals(6, expanded.size());
		assertEquals("tone_d.wav", expanded.getUrl(5));
		assertTrue(new File(app.getFilesDir(), FILE).isFile());

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), load(86400000L));
		assertEquals(PlaylistStatus.FRESH, Audio540304_PlaylistManager.getStatus(app));
		assertEquals(6, Audio540304_PlaylistManager.getPlaylist().size());

		Thread.sleep(50);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load(10L));
		assertEquals(PlaylistStatus.STALE, Audio540304_PlaylistManager.getStatus(app));

		new File(app.getFilesDir(), FILE).delete();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), load(86400000L));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio540304_PlaylistManager.getStatus(app));
	}
}
