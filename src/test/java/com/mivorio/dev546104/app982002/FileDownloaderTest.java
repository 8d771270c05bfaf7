/*
 * Runs the FileDownloader service under Robolectric against a LocalServer and records each local
 * broadcast it sends, checking the order of the actions and the request extras echoed back. setUp
 * registers a receiver for the five reply actions. request builds a download intent, and run
 * starts the service, then idles its worker looper and after that the main looper. The tests cover
 * a good download, an HTML reply that is refused, a cancel with no extras, and a cancel that
 * arrives while a download is stalled partway through the body.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Prefix for the extra key that has no FileDownloader constant; only AUDIO_CACHE_FILENAME is
	 * built from it.
	 */
	private static final String EXTRA = "com.mivorio.dev546104.app982002.extra.";
	/**
	 * 3000 zero bytes; only the length and the byte-for-byte round trip are checked.
	 */
	private static final byte[] AUDIO = new byte[3000];

	/**
	 * Filled by the receiver in delivery order; JUnit makes a new instance for each test, so each
	 * test starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private File target;

	@Before
	public void setUp() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		target = new File(app.getCacheDir(), "cache/track.mp3");
		// The filter AudioCacheService registers for the downloader's replies.
		final IntentFilter filter = new IntentFilter(FileDownloader.ACTION_BROADCAST_DOWNLOADED);
		filter.addAction(FileDownloader.ACTION_BROADCAST_DOWNLOADING);
		filter.addAction(FileDownloader.ACTION_BROADCAST_PROGRESS);
		filter.addAction(FileDownloader.ACTION_BROADCAST_CANCELLED);
		filter.addAction(FileDownloader.ACTION_BROADCAST_ERROR);
		// An intent matches a filter only if the filter holds each of the intent's categories, so
		// DEFAULT is added to match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The request as AudioCacheService.enqueueDownload builds it. */
	private Intent request(String fromUri) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		// The downloader has no use for this value; the tests check that every broadcast echoes
		// it.
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "current.mp3");
		intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		// A text/html reply is refused, as htmlReplyEndsInErrorWithNoFile shows.
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	private static Looper workerLooper(ServiceController<FileDownloader> controller) {
		// IntentService keeps its worker looper in this private field; reading it lets a test idle
		// the download thread or join it.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	private ServiceController<FileDownloader> run(Intent request) {
		final ServiceController<FileDownloader> controller =
				Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		// The worker runs first so that the download finishes and posts its broadcasts; the main
		// looper then delivers them to the receiver.
		shadowOf(workerLooper(controller)).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction());
		return actions;
	}

	@Test
	public void downloadsToPathAndBroadcastsWithTheRequestExtras() throws Exception {
		final String[] accept = new String[1];
		try (LocalServer server = new LocalServer(exchange -> {
			// Records the Accept header so the test can check that EXTRA_ACCEPT_HEADER reaches the
			// request.
			accept[0] = exchange.getRequestHeaders().getFirst("Accept");
			LocalServer.reply(exchange, "audio/mpeg", AUDIO, AUDIO.length);
			exchange.close();
		})) {
			final String uri = server.url("/track.mp3");
			run(request(uri));

			assertEquals("audio/*", accept[0]);
			assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
			// A 3000-byte body gives exactly one PROGRESS between DOWNLOADING and DOWNLOADED.
			assertEquals(Arrays.asList(FileDownloader.ACTION_BROADCAST_DOWNLOADING,
					FileDownloader.ACTION_BROADCAST_PROGRESS, FileDownloader.ACTION_BROADCAST_DOWNLOADED), actions());
			for (Intent broadcast : broadcasts) {
				assertEquals(uri, broadcast.getStringExtra(FileDownloader.EXTRA_FROM_URI));
				assertEquals(target.getAbsolutePath(), broadcast.getStringExtra(FileDownloader.EXTRA_TO_PATH));
				assertEquals("current.mp3", broadcast.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
			}
			// Index 1 is the PROGRESS broadcast, and both its progress and its total are the full
			// 3000 bytes.
			assertEquals(AUDIO.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
			assertEquals(AUDIO.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		}
	}

	@Test
	public void htmlReplyEndsInErrorWithNoFile() throws Exception {
		try (LocalServer server = new LocalServer(exchange -> {
			// The body is the same audio bytes; the Content-Type alone, even with a charset
			// parameter, gets the reply refused.
			LocalServer.reply(exchange, "text/html; charset=utf-8", AUDIO, AUDIO.length);
			exchange.close();
		})) {
			run(request(server.url("/track.mp3")));

			assertEquals(Arrays.asList(FileDownloader.ACTION_BROADCAST_DOWNLOADING, FileDownloader.ACTION_BROADCAST_ERROR), actions());
			// The error message names the type that was refused.
			assertTrue(broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
			assertFalse(target.exists());
		}
	}

	@Test
	public void aCancelWithNoExtrasIsAnswered() {
		final ServiceController<FileDownloader> controller =
				run(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class));

		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(FileDownloader.ACTION_BROADCAST_CANCELLED, actions().get(0));
	}

	@Test
	public void cancelOfARunningDownloadEndsInCancelled() throws Exception {
		final CountDownLatch stalled = new CountDownLatch(1);
		final CountDownLatch resume = new CountDownLatch(1);
		try (LocalServer server = new LocalServer(exchange -> {
			// The headers promise 3000 bytes but only the first 1500 are sent; the handler then
			// blocks so that the download stalls partway through the body.
			LocalServer.reply(exchange, "audio/mpeg", AUDIO, AUDIO.length / 2);
			stalled.countDown();
			try {
				// The wait is capped at 10 seconds, so a failing test cannot hang the server
				// thread.
				resume.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The other 1500 bytes go out only after resume, which comes after the service has
			// been destroyed.
			exchange.getResponseBody().write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
			exchange.close();
		})) {
			final String uri = server.url("/track.mp3");
			final ServiceController<FileDownloader> controller =
					Robolectric.buildService(FileDownloader.class, request(uri)).create().startCommand(0, 1);
			final Looper worker = workerLooper(controller);
			// Waits until the first half has been sent, so the cancel arrives during the download.
			assertTrue(stalled.await(10, TimeUnit.SECONDS));

			// AudioCacheService.cancelDownload's request; the service stops itself, as Android then destroys it.
			final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
			cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
			cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
			// startId 2, as a second start of the same running service.
			controller.withIntent(cancel).startCommand(0, 2);
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());
			// IntentService.onDestroy quits the worker looper, so the worker thread can end once
			// its read returns.
			controller.destroy();
			resume.countDown();
			// Bounded join: the worker must finish its stalled download before its broadcasts are
			// checked.
			worker.getThread().join(10000);
			// Delivers whatever the worker posted to the receiver.
			shadowOf(Looper.getMainLooper()).idle();

			final List<String> actions = actions();
			assertFalse(actions.contains(FileDownloader.ACTION_BROADCAST_DOWNLOADED));
			assertEquals(FileDownloader.ACTION_BROADCAST_CANCELLED, actions.get(actions.size() - 1));
			// The last broadcast names the URI of the download that was cancelled.
			assertEquals(uri, broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
			// The cancelled download leaves no partial file.
			assertFalse(target.exists());
		}
	}
}
