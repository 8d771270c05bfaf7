/*
 * Robolectric tests that drive AudioCacheService through start intents and through direct calls on
 * the instance taken from its binder, running each service it starts by hand. A LocalServer
 * replies with one fixed 3000-byte body, typed text/html for .html paths and audio/x-wav
 * otherwise, and holds /slow requests until slowGate opens. A local receiver collects the cache
 * and downloader broadcasts in arrival order, and helpers filter them by action or by key. setUp
 * clears the static registry for both cache file names, binds a new service and selects the shared
 * file; tearDown destroys it, unregisters the receiver and opens the gate before closing the
 * server.
 */
package com.mivorio.dev546104.app982002;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cache jobs through AudioCacheService as the screens drive it: intents and the bound
 * CacheItemHolder calls. The services it starts are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, extra and broadcast name used below.
	 */
	private static final String P = "com.mivorio.dev546104.app982002.";
	private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
	private static final String SHARED = "audio_cache.dat", SCREEN = "Audio540304_cache.dat";
	/**
	 * Byte i holds i cast to a byte, so a downloaded file can be compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[3000];

	static {
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
	}

	/**
	 * Opened once, by the cancel test or by tearDown; until then /slow requests wait on the server
	 * thread.
	 */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application app;
	private LocalServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CachePreferences.init(app);
		// Each test is a new process: the static registry starts empty.
		AudioCacheService.putCacheMap(SHARED, null);
		AudioCacheService.putCacheMap(SCREEN, null);
		server = new LocalServer(exchange -> {
			final String path = exchange.getRequestURI().getPath();
			try {
				if (path.startsWith("/slow"))
					slowGate.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Every path gets the same bytes, and only the content type differs, which the HTML
			// refusal test relies on.
			LocalServer.reply(exchange, path.endsWith(".html") ? "text/html" : "audio/x-wav", AUDIO, AUDIO.length);
			exchange.close();
		});
		final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
		for (String action : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"))
			filter.addAction(P + "AudioCache.broadcast." + action);
		// An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		connect();
		service.selectFile(SHARED);
		runNext(); // the shared file does not exist yet
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		slowGate.countDown();
		server.close();
	}

	/** Creates and binds the service as a screen does. */
	private void connect() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		final IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
		// The binder holds a reference to the service, and the tests call the service through it
		// directly.
		service = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
	}

	private void start(String action, String extra, String value) {
		// Builds the action from the prefix and delivers it as startId 1.
		controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(extra, value))
				.startCommand(0, 1);
	}

	/** Runs the next started service until its worker is idle, then delivers its broadcasts. */
	private void runNext() {
		final Intent intent = shadowOf(app).getNextStartedService();
		final ServiceController<? extends Service> started = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
		// The started service's work runs on the looper in its mServiceLooper field, read by
		// reflection, as in IntentService; idling that looper runs the queued intent to
		// completion.
		shadowOf((Looper) ReflectionHelpers.getField(started.get(), "mServiceLooper")).idle();
		started.destroy();
		// The main looper is idled last, so local broadcasts sent from the worker reach the
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Loads the class named in the intent's component so Robolectric can build it; an unknown
	 * class fails the test.
	 */
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls every 5 ms for up to 10 s and idles the main looper on each pass, so broadcasts from
	 * background threads are delivered before the condition is checked.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private String url(String name) {
		return server.url("/music/" + name);
	}

	/**
	 * Returns the first collected broadcast with the given cache action, or null if none came.
	 */
	private Intent broadcast(String action) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
				return intent;
		return null;
	}

	/**
	 * Collects the STATUS extra of every STATUS_CHANGE broadcast for one key, in arrival order.
	 */
	private List<String> statuses(String key) {
		final List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE")))
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
		return statuses;
	}

	/**
	 * Starts a download, runs the downloader it starts and returns the path the service keeps for
	 * the key, whether or not a file is there.
	 */
	private String download(String key) {
		start("DOWNLOAD", FROM_URI, key);
		runNext();
		return service.getFilePath(key);
	}

	/**
	 * Compares only the fields a save and a load must carry over: pinned flag, file name, state
	 * and progress.
	 */
	private static void assertSameItem(CacheItem expected, CacheItem actual) {
		assertEquals(asList(expected.pinned, expected.fileName, expected.state, expected.progress),
				asList(actual.pinned, actual.fileName, actual.state, actual.progress));
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloadedAndAutoplays() throws Exception {
		final String key = url("tone.wav");
		// The autoplay intent names AudioService by class; once the download is done it is
		// expected as the next started service.
		final PendingIntent play = PendingIntent.getService(app, 1,
				new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(FROM_URI, key).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play))
				.startCommand(0, 1);
		runNext();

		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
		final Intent downloaded = broadcast("DOWNLOADED");
		assertEquals(key, downloaded.getStringExtra(FROM_URI));
		final File file = new File(downloaded.getStringExtra(TO_PATH));
		assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "audio_cache"), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.hasItem(key));
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		// The last download done, the cache is saved.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A second download of the same key starts nothing, broadcasts ALREADY_IN_CACHE with the
		// existing path and leaves the foreground state.
		start("DOWNLOAD", FROM_URI, key);
		assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		final String key = url("tone.wav");
		final String path = download(key);

		start("DELETE", FROM_URI, key);
		// No started service is run here; the test polls until the DELETED broadcast arrives.
		await(() -> broadcast("DELETED") != null);

		assertEquals(path, broadcast("DELETED").getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(key));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		final String done = url("a.wav"), queued = url("b.wav");
		// Entries are made by direct calls: a downloaded one at progress 1500, and a queued one
		// through downloadFile.
		service.setItemStatus(done, CacheItem.CacheState.DOWNLOADED);
		service.setItemFlag(done, true);
		service.updateProgress(done, 1500);
		service.downloadFile(queued);
		shadowOf(app).getNextStartedService(); // its download is not run
		// Snapshots taken before the save, to compare with what a new service loads.
		final CacheItem[] saved = {service.getItem(done), service.getItem(queued)};
		start("SAVE_CACHE", FILENAME, SHARED);
		runNext();
		assertNotNull(broadcast("SAVED"));

		controller.destroy();
		AudioCacheService.putCacheMap(SHARED, null); // a new process
		connect();
		final String early = url("c.wav");
		service.setItemStatus(early, CacheItem.CacheState.QUEUED); // before a file is selected
		// LOAD_CACHE is started before the file is selected, and the early QUEUED entry must
		// survive the load.
		start("LOAD_CACHE", FILENAME, SHARED);
		service.selectFile(SHARED);
		runNext();

		assertSameItem(saved[0], service.getItem(done));
		assertSameItem(saved[1], service.getItem(queued));
		// The queued entry already has a path in audio_cache named after the URL's last segment.
		assertTrue(saved[1].fileName.endsWith("/audio_cache/b.wav"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(early).state);
	}

	@Test
	public void loadAndMergeFoldsAScreenFileIntoTheSharedOne() throws Exception {
		final String key = url("c.wav");
		service.setItemStatus(key, CacheItem.CacheState.QUEUED);
		start("SAVE_CACHE", FILENAME, SCREEN); // a screen's cache file from an older version
		runNext();
		controller.destroy();
		// Clearing both names and binding again acts as a new process, so only the file on disk is
		// left.
		AudioCacheService.putCacheMap(SHARED, null);
		AudioCacheService.putCacheMap(SCREEN, null);
		final File screenFile = app.getFileStreamPath(SCREEN);
		assertTrue(screenFile.exists());

		connect();
		service.selectFile(SHARED);
		// The two runNext calls run the two services started by selecting the file and by merging.
		service.loadAndMerge(SCREEN);
		runNext();
		runNext();

		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(key).state);
		assertEquals(SCREEN, broadcast("LOADED").getStringExtra(FILENAME));
		// The screen file is removed once merged, so the test polls for that; after that, a second
		// merge starts no service.
		await(() -> !screenFile.exists());
		service.loadAndMerge(SCREEN);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelDownloadOfARunningDownloadEndsCancelled() throws Exception {
		// Changing /music/ to /slow/ makes the server hold the reply, so the download stays in
		// DOWNLOADING.
		final String key = url("tone.wav").replace("/music/", "/slow/");
		start("DOWNLOAD", FROM_URI, key);
		// The downloader is built by hand instead of through runNext, so its worker is still
		// blocked when the cancel arrives.
		final ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		await(() -> service.getItem(key).state == CacheItem.CacheState.DOWNLOADING);

		service.cancelDownload(key);
		// Cancelling starts the downloader again; delivering that intent as startId 2 must make it
		// stop itself.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy(); // stopSelf ends the service
		// Opening the gate lets the held request end, after which two CANCELLED broadcasts are
		// expected and no DOWNLOADED one.
		slowGate.countDown();
		await(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
		assertFalse(new File(service.getFilePath(key)).exists());
		assertNull(broadcast("DOWNLOADED"));
	}

	@Test
	public void anHtmlReplyIsRefusedAndEndsInError() throws Exception {
		final String key = url("page.html");
		// The server types .html replies as text/html, which the download refuses; the file and
		// the entry are both gone afterwards.
		final String path = download(key);

		assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(key));
		assertNotNull(broadcast("ERROR"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(key));
	}

	@Test
	public void aFailedDownloadForThePreviousFileEndsTheForegroundState() throws Exception {
		// The download is started for the shared file, but the screen file is selected before it
		// runs; its failure must still end the foreground state.
		start("DOWNLOAD", FROM_URI, url("page.html"));
		service.selectFile(SCREEN);
		runNext();

		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
