/*
 * Runs three AsyncTask lookups under Robolectric and checks what each one hands to its callback.
 * HtmlMetadataTask reads a status page from a LocalServer. LocalTrackInfoTask reads the tags of an
 * asset descriptor, and RemoteMetadataTask reads the tags of a URL. ShadowMediaMetadataRetriever
 * supplies tags or an exception keyed by data source. Both the listener and the info callback
 * append to one list, so each test checks what arrived and in what order. run waits for the
 * background part and then idles the main looper to deliver the result.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** The retriever is a shadow: it reads nothing from this address. */
	private static final String TRACK_URL = "http://127.0.0.1/music/track.mp3";

	/**
	 * Created per test by streamOnServerWith, closed after each test, and closed early where a
	 * test needs no server.
	 */
	private LocalServer server;
	/** What the callbacks received, in order. */
	private final List<Object> received = new ArrayList<>();
	/**
	 * Both callbacks append to the same list, so the checks can cover results from either kind of
	 * task in call order.
	 */
	private final TrackInfoTask.Listener listener = received::add;
	private final InfoCallback callback = received::add;

	@After
	public void stopServer() {
		if (server != null) {
			server.close();
		}
	}

	/** Serves page as /7.html on 127.0.0.1 and returns the URL of a stream on that server. */
	private String streamOnServerWith(String page) throws Exception {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		// The handler ignores the request path and answers every request with the page as
		// text/html.
		server = new LocalServer(exchange -> {
			LocalServer.reply(exchange, "text/html", body, body.length);
			exchange.close();
		});
		// Only host and port tie this URL to the handler, since every path gets the same page.
		return server.url("/;stream.mp3");
	}

	/** Waits for the started task's background work, then runs the UI-thread delivery. */
	private static void run(AsyncTask<?, ?, ?> task) throws Exception {
		// The ten-second limit turns stuck background work into a TimeoutException. The
		// main-looper idle then runs the delivery onto the callback.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tag(DataSource source) {
		// Tags are keyed by data source, so they are found only if the task opens the same URL, or
		// the same descriptor, offset and length.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private void assertTagsReceived() {
		assertEquals(1, received.size());
		TrackInfo info = (TrackInfo) received.get(0);
		assertEquals("Tone", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void statusPageGivesListenersBitrateAndSongTitle() throws Exception {
		String stream = streamOnServerWith("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,45,100,9,128,Song, Title &amp; More</body></html>");
		run(new HtmlMetadataTask(listener).execute(stream));

		LookupResult result = (LookupResult) received.get(0);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(45, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Song, Title & More", result.getDescription());
	}

	@Test
	public void pageThatIsNotAStatusPageOrNoServerGivesNull() throws Exception {
		// The first page has no comma fields, the second has fields that are not numbers, and the
		// third request finds the server closed; each of the three must give null.
		String stream = streamOnServerWith("<html><body>Stream is up, listen now</body></html>");
		run(new HtmlMetadataTask(listener).execute(stream));
		stopServer();
		stream = streamOnServerWith("<html><body>Busy, try, again, in, a, minute, or, two</body></html>");
		run(new HtmlMetadataTask(listener).execute(stream));
		stopServer();
		run(new HtmlMetadataTask(listener).execute(stream));

		// Arrays.asList compares element by element, so exactly three nulls in a row are required.
		assertEquals(Arrays.asList(null, null, null), received);
	}

	@Test
	public void assetTagsReachInfoCallback() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio540304/tone_a.wav");
		// Offset and length are taken from the descriptor so the shadow key matches how the task
		// opens the asset.
		tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
		run(new LocalTrackInfoTask(callback).execute(fd));

		assertTagsReceived();
	}

	@Test
	public void urlTagsReachInfoCallbackAndListenerGetsEmptyResult() throws Exception {
		tag(DataSource.toDataSource(TRACK_URL));
		run(new RemoteMetadataTask(callback).execute(TRACK_URL));
		assertTagsReceived();

		run(new RemoteMetadataTask(listener).execute(TRACK_URL));
		// Index 1 because the callback's TrackInfo sits at index 0; assertSame requires the shared
		// empty result itself, not an equal copy.
		assertSame(LookupResult.empty(), received.get(1));
	}

	@Test
	public void unreadableTrackGivesNullToEitherCallback() throws Exception {
		// Makes the retriever throw for this URL, so both the info callback and the listener must
		// receive null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_URL), new IllegalArgumentException());
		run(new RemoteMetadataTask(callback).execute(TRACK_URL));
		run(new RemoteMetadataTask(listener).execute(TRACK_URL));

		assertEquals(2, received.size());
		assertNull(received.get(0));
		assertNull(received.get(1));
	}
}
