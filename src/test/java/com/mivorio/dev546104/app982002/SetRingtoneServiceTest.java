/*
 * Drives SetRingtoneService under Robolectric and checks how it turns one audio item into a
 * default sound. A media store double is registered under MediaStore.AUTHORITY and records each
 * inserted row. A local broadcast receiver collects the service's RINGTONE_SET or ERROR replies.
 * Each test goes through setSound, which starts the service, runs its own looper and then the main
 * looper, and requires exactly one reply. The test then checks the copied file in the public sound
 * folder, the inserted row and the default sound setting. Items covered are an asset, a cached
 * remote file, a remote URL, an HTML reply and a live stream.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Action and extra names are this class name plus a suffix, so they match only while the
	 * service keeps the same naming.
	 */
	private static final String SERVICE = "com.mivorio.dev546104.app982002.SetRingtoneService";

	/** Test double of the media store: keeps the inserted rows and answers their MIME type. */
	public static class MediaStoreDouble extends ContentProvider {
		/**
		 * Static so the test can read the rows the service inserted through the resolver; onCreate
		 * empties it, and setUp creates a fresh provider before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids start at 1: the first insert returns the uri with id 1, which getType maps back
			// to index 0; a second insert gives id 2 and index 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Throws for a uri without a numeric id or with an id past the recorded rows.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp; JUnit makes a new instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<Intent> replies = new ArrayList<>();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaStoreDouble.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SERVICE + ".RINGTONE_SET");
		filter.addAction(SERVICE + ".ERROR");
		// A filter matches an intent only if it lists every category the intent carries, so
		// DEFAULT is added to let replies that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, filter);
	}

	/** Starts the service as the activities do and runs its work to the reply. */
	private Intent setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SERVICE + ".AUDIO_ITEM", item);
		intent.putExtra(SERVICE + ".AUDIO_FOLDER", folder);
		intent.putExtra(SERVICE + ".RINGTONE_TYPE", type);
		// Flags 0 and start id 1 mirror a single start request.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
				.create().startCommand(0, 1).get();
		// The work runs on the service's own looper, read here by reflection. It is idled first
		// because the reply is posted only when that work ends; the main-looper idle then delivers
		// the local broadcast.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one reply is required, so a service that sent both success and error would fail
		// here.
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	private static AudioItem asset(String uri) {
		// For an asset the uri is the file name; the folder holding it is passed separately to
		// setSound.
		return new AudioItem(uri, "Tone", "", AudioItem.Source.ASSET);
	}

	private static File soundFile(String directory, String name) {
		return new File(Environment.getExternalStoragePublicDirectory(directory), name);
	}

	@Test
	public void assetBecomesTheDefaultRingtone() {
		Intent reply = setSound(asset("tone_a.wav"), "Audio540304", RingtoneManager.TYPE_RINGTONE);

		assertEquals(SERVICE + ".RINGTONE_SET", reply.getAction());
		// The copy must have the asset's full byte length, which proves the whole asset was
		// written rather than a partial copy.
		assertEquals(4044, soundFile(Environment.DIRECTORY_RINGTONES, "tone_a.wav").length());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Id 1 because this is the first row inserted into the double in this test.
		assertEquals(1, ContentUris.parseId(sound));
		ContentValues row = MediaStoreDouble.rows.get(0);
		assertEquals(soundFile(Environment.DIRECTORY_RINGTONES, "tone_a.wav").getAbsolutePath(),
				row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
	}

	@Test
	public void downloadedRemoteItemIsCopiedFromTheCache() throws Exception {
		File cached = new File(app.getCacheDir(), "song.mp3");
		java.nio.file.Files.write(cached.toPath(), new byte[] {1, 2, 3});
		// Marking the URL downloaded with a cache path lets the service copy the three cached
		// bytes instead of using the address.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath("http://127.0.0.1/song.mp3", cached.getAbsolutePath());
		cache.setDownloaded("http://127.0.0.1/song.mp3", true);
		// The map is published under this name for the service to find; finally clears it so later
		// tests do not see a cached entry.
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		try {
			AudioItem remote = new AudioItem("http://127.0.0.1/song.mp3", "Song", "", AudioItem.Source.REMOTE);
			// Remote items carry no folder, so null is passed.
			Intent reply = setSound(remote, null, RingtoneManager.TYPE_NOTIFICATION);

			assertEquals(SERVICE + ".RINGTONE_SET", reply.getAction());
			assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_NOTIFICATIONS), "song.mp3").length());
		} finally {
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void remoteItemIsReadFromItsUrl() throws Exception {
		final String[] accept = new String[1];
		// The handler records the request's Accept header and answers with four bytes typed
		// audio/mpeg.
		try (LocalServer server = new LocalServer(exchange -> {
			accept[0] = exchange.getRequestHeaders().getFirst("Accept");
			LocalServer.reply(exchange, "audio/mpeg", new byte[] {4, 5, 6, 7}, 4);
			exchange.close();
		})) {
			AudioItem remote = new AudioItem(server.url("/song.mp3"), "Song", "", AudioItem.Source.REMOTE);
			Intent reply = setSound(remote, null, RingtoneManager.TYPE_NOTIFICATION);

			assertEquals(SERVICE + ".RINGTONE_SET", reply.getAction());
			assertEquals("audio/*", accept[0]);
			assertArrayEquals(new byte[] {4, 5, 6, 7}, java.nio.file.Files.readAllBytes(
					soundFile(Environment.DIRECTORY_NOTIFICATIONS, "song.mp3").toPath()));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
			assertTrue(MediaStoreDouble.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		}
	}

	@Test
	public void remoteHtmlReplyIsRefused() throws Exception {
		try (LocalServer server = new LocalServer(exchange -> {
			// Same four bytes as the audio case but typed text/html, so only the content type
			// decides the refusal.
			LocalServer.reply(exchange, "text/html", new byte[] {4, 5, 6, 7}, 4);
			exchange.close();
		})) {
			AudioItem remote = new AudioItem(server.url("/song.mp3"), "Song", "", AudioItem.Source.REMOTE);
			Intent reply = setSound(remote, null, RingtoneManager.TYPE_NOTIFICATION);

			assertEquals(SERVICE + ".ERROR", reply.getAction());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
			assertTrue(MediaStoreDouble.rows.isEmpty());
			// A refused reply leaves no file behind, no media store row and no default sound.
			assertFalse(soundFile(Environment.DIRECTORY_NOTIFICATIONS, "song.mp3").exists());
		}
	}

	@Test
	public void liveItemIsRefused() {
		// A live stream is refused before any copy, so nothing reaches the media store or the
		// ringtones folder.
		AudioItem live = new AudioItem("http://127.0.0.1/stream", "Live", "", AudioItem.Source.LIVE);
		Intent reply = setSound(live, "Audio540304", RingtoneManager.TYPE_RINGTONE);

		assertEquals(SERVICE + ".ERROR", reply.getAction());
		assertNotNull(reply.getStringExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(MediaStoreDouble.rows.isEmpty());
		String[] ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
		// The folder may not exist at all, in which case list returns null, or it may exist but be
		// empty.
		assertTrue(ringtones == null || ringtones.length == 0);
	}
}
