/*
 * Drives the playlist manager services with intents as their screens do, and collects their local
 * broadcast replies as short strings such as "PLAYLIST_NOT_LOADED STALE". setUp registers for five
 * reply kinds under each of the eleven screen prefixes. run builds the manager named by the first
 * intent, delivers every intent as a successive start command, then idles the worker looper and
 * the main looper so the replies arrive. One test sweeps all the managers with an unreadable file
 * and a cancelled expand. The other expands, saves and reloads the Audio540304 playlist and checks
 * FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives Audio540304_PlaylistManager as its screen does; the other managers are the same code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefix of the Audio540304 manager; its length is used to strip the prefix from every
	 * reply action.
	 */
	private static final String PRE = "com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev546104.app982002.PlaylistManager.extra.";
	private static final String FILE = "Audio540304_playlist.json";
	/**
	 * Each id has six digits, so every manager's action prefix has the same length as PRE.
	 */
	private static final String[] SCREENS = {"540300", "540302", "540304", "540306", "540310", "540439", "540444", "540445", "540450", "540453", "540462"};

	private final List<String> replies = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			for (String screen : SCREENS) {
				filter.addAction("com.mivorio.dev546104.app982002.Audio" + screen + ".PlaylistManager.broadcast." + reply);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// PRE.length() + 10 skips the prefix and the 10 characters of "broadcast.", so
				// "...Audio540300.PlaylistManager.broadcast.ERROR" becomes "ERROR"; the status
				// extra, when present, follows after a space.
				replies.add(intent.getAction().substring(PRE.length() + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	private List<String> run(Intent... intents) {
		replies.clear();
		// The service is created once, with the first intent, and its class is taken from that
		// intent's component.
		ServiceController<? extends Service> controller = Robolectric.buildService(managerOf(intents[0]), intents[0]).create();
		for (int i = 0; i < intents.length; i++) {
			// Every intent is queued with startIds 1 to n before any looper runs, so the worker
			// sees them in the order given.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// The worker looper runs the queued work and posts the replies; the main looper then
		// delivers them.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(replies);
	}

	/**
	 * maxAge is passed as MAX_AGE_MILLISECS and decides between PLAYLIST_LOADED and STALE.
	 */
	private List<String> load(long maxAge) {
		Intent load = new Intent(PRE + "action.LOAD", null, app, Audio540304_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return run(load);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> managerOf(Intent intent) {
		// Loads the manager class by its component name, so managers named only as strings need no
		// compile-time reference.
		return (Class<? extends Service>) ReflectionHelpers.loadClass(PlaylistManagerTest.class.getClassLoader(), intent.getComponent().getClassName());
	}

	/** In every manager a file that does not parse is ERROR_LOADING, and an EXPAND after a CANCEL is reported once, as cancelled. */
	@Test
	public void everyManagerReportsAFailedLoadAndACancelledExpand() throws Exception {
		// Mode 0 is MODE_PRIVATE; a lone "{" is JSON that cannot be parsed.
		FileOutputStream out = app.openFileOutput("bad.json", 0);
		out.write("{".getBytes("UTF-8"));
		out.close();
		for (String screen : SCREENS) {
			String pre = "com.mivorio.dev546104.app982002.Audio" + screen + ".PlaylistManager.";
			String manager = "com.mivorio.dev546104.app982002.Audio" + screen + "_PlaylistManager";
			Intent load = new Intent(pre + "action.LOAD").setClassName(app, manager).putExtra(EXTRA + "FILENAME", "bad.json");
			// The screen id is the assertion message, so a failure names the manager.
			assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));

			Field slot = null;
			// Each manager keeps its playlist in a static Playlist field; if there were several,
			// the last one found is used.
			for (Field field : managerOf(load).getDeclaredFields()) {
				if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
					slot = field;
				}
			}
			slot.setAccessible(true);
			Object loaded = slot.get(null);
			// Installs a shell playlist with nothing expanded, so that EXPAND has a playlist to
			// work on.
			slot.set(null, new Playlist.PlaylistExpander("shell", null).build());
			Intent cancel = new Intent(pre + "action.CANCEL").setClassName(app, manager);
			Intent expand = new Intent(pre + "action.EXPAND").setClassName(app, manager);
			// The CANCEL gives a bare ERROR reply, and the EXPAND queued after it is reported once
			// as CANCELLED_EXPANDING.
			assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING"), run(cancel, expand));
			// The static field outlives this iteration, so the playlist it held before is put
			// back.
			slot.set(null, loaded);
		}
	}

	@Test
	public void expandsSavesAndLoadsThePlaylist() throws InterruptedException {
		// the screen's shell playlist, as it is set before EXPAND
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "com.mivorio.dev546104.app982002.Audio540304";
		// The shell playlist has to be in place before EXPAND runs.
		Audio540304_PlaylistManager.setPlaylist(shell.build());
		Intent expand = new Intent(PRE + "action.EXPAND", null, app, Audio540304_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540304_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540304_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540304_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540304_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
		Playlist expanded = Audio540304_PlaylistManager.getPlaylist();
		// the asset m3u entry became its track
		assertEquals(6, expanded.size());
		assertEquals("tone_d.wav", expanded.getUrl(5));
		// The save lands in the app's files directory under FILE.
		assertTrue(new File(app.getFilesDir(), FILE).isFile());

		// 86400000 ms is one day, so the file that was just saved counts as fresh.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), load(86400000L));
		assertEquals(PlaylistStatus.FRESH, Audio540304_PlaylistManager.getStatus(app));
		assertEquals(6, Audio540304_PlaylistManager.getPlaylist().size());

		// Sleeping 50 ms makes the file older than the 10 ms maximum age used next.
		Thread.sleep(50);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load(10L));
		assertEquals(PlaylistStatus.STALE, Audio540304_PlaylistManager.getStatus(app));

		// With the file gone, a load reports NOT_FOUND whatever the maximum age.
		new File(app.getFilesDir(), FILE).delete();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), load(86400000L));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio540304_PlaylistManager.getStatus(app));
	}
}
