/*
 * Checks DownloadUtils.download against a LocalServer on loopback. One test serves a full
 * 50000-byte WAV and checks the order of the listener's calls and the written file's length. The
 * other serves a body that ends short and a 302 redirect that is not followed, and expects an
 * IOException with no file left behind. Listener keeps every callback in one list, with the total
 * stored as a negative number and the chunk-size query as -1, so the relative order of all three
 * kinds of call can be checked in a single list.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Records the calls in order: setTotalBytes as -total, getChunkSize (1000) as -1, then each progress. */
	private static final class Listener implements DownloadUtils.ProgressListener {
		/**
		 * One list for all three callbacks keeps their relative order; the negative entries tell
		 * setTotalBytes and getChunkSize apart from progress byte counts.
		 */
		final List<Long> calls = new ArrayList<>();

		@Override
		public int getChunkSize() {
			calls.add(-1L);
			return 1000;
		}

		@Override
		public boolean onProgress(long progressBytes) {
			calls.add(progressBytes);
			// The first test ends with a full file, which shows that returning false lets the
			// download run on.
			return false;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			calls.add(-totalBytes);
		}
	}

	@Test
	public void progressComesAfterTheTotalAtEveryChunk() throws Exception {
		final File file = new File(folder.getRoot(), "a.wav");
		final Listener listener = new Listener();
		try (LocalServer server = new LocalServer(exchange -> {
			// The length header and the bytes sent are both 50000, so the reported total should be
			// 50000.
			LocalServer.reply(exchange, "audio/wav", new byte[50000], 50000);
			exchange.close();
		})) {
			DownloadUtils.download(server.url("/a.wav"), file, null, null, listener);
		}
		final List<Long> calls = listener.calls;
		// The total comes first as -50000, then the chunk-size query as -1, so progress entries
		// start at index 2.
		assertEquals(List.of(-50000L, -1L), calls.subList(0, 2));
		// A buffer's worth at most between reports: more than 50000 / 8192 of them, rising to the total.
		assertTrue(calls.size() - 2 > 6);
		// Starting at 3 compares each progress entry with the one before it and never with the -1
		// at index 1.
		for (int i = 3; i < calls.size(); i++)
			assertTrue(calls.get(i) >= calls.get(i - 1));
		// The last report equals the full length, so the final chunk is reported too.
		assertEquals(50000L, (long) calls.get(calls.size() - 1));
		assertEquals(50000, file.length());
	}

	@Test
	public void failuresThrowAndLeaveNoFile() throws Exception {
		final File file = new File(folder.getRoot(), "a.wav");
		try (LocalServer server = new LocalServer(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/short")) {
				// The headers promise 2500 bytes but only 1200 are sent before the exchange
				// closes, so the body ends short.
				LocalServer.reply(exchange, "audio/wav", new byte[2500], 1200);
			} else {
				// A redirect to https is not followed: the reply stays a 302.
				exchange.getResponseHeaders().set("Location", "https://127.0.0.1:1/a.wav");
				// A length of -1 means the reply has no body.
				exchange.sendResponseHeaders(302, -1);
			}
			exchange.close();
		})) {
			assertThrows(IOException.class, () -> DownloadUtils.download(server.url("/short"), file, null, null, new Listener()));
			// The short body must not leave a partial file at the target.
			assertFalse(file.exists());
			// Any path other than /short falls to the else branch and gets the 302.
			assertThrows(IOException.class, () -> DownloadUtils.download(server.url("/moved"), file, null, null, new Listener()));
			assertFalse(file.exists());
		}
	}
}
