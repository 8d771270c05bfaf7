/*
 * Unit tests for Playlist that cover moving with advance and previous under each repeat mode,
 * shuffle order, saving to JSON and loading back through PlaylistLoader, and expanding M3U and PLS
 * lists served by a LocalServer. three builds a three-track asset playlist whose file names also
 * serve as titles and descriptions.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String ID = "com.mivorio.dev546104.app982002.Audio540304";

	private static Playlist three() {
		String[] files = {"a.wav", "b.wav", "c.wav"};
		// The arrays given to expand are, in order, files, titles, descriptions and types, one
		// entry per track.
		return new Playlist.PlaylistExpander(ID, "Tones")
				.expand(files, files, files, new String[] {"asset", "asset", "asset"}).build();
	}

	@Test
	public void advanceAndPreviousFollowOrderAndRepeatMode() {
		Playlist p = three();
		// A new playlist starts before its first track, so the first advance lands on index 0.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// At index 0 with no repeat, previous has nowhere to go.
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		// With the default repeat mode, a completed last track ends play and the index stays at 2.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 1 when a track completes, but a MANUAL advance still moves on to
		// 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryOtherOnce() {
		Playlist p = three();
		p.setCurrentIndex(1);
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		// Shuffling keeps the current track at index 1.
		p.shuffle();
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		int second = p.getCurrentIndex();
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		int third = p.getCurrentIndex();
		// The indices 0 to 2 sum to 3, and second and third differ, so they are 0 and 2 in some
		// order.
		assertEquals(3, 1 + second + third);
		assertNotEquals(second, third);
		// Once all three tracks are visited, the shuffled order is used up.
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		// previous walks back along the shuffled order and not the list order.
		assertEquals(second, p.getCurrentIndex());
	}

	@Test
	public void savedPlaylistLoadsBackAndABrokenFileFails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist p = new Playlist.PlaylistExpander(ID, "Tones").expand(
				new String[] {"a.wav", "/sdcard/b.wav", "https://example.com/c", "https://example.com/d.mp3"},
				new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"},
				new String[] {"asset", "file", "live", "remote"}).build();
		// These fields are set after build to check that the save writes them too.
		p.description = "Four tones";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		p.getItem(0).year = "2001";
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(app, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist q = loader.toPlaylist(app);
		// The loader keeps the timestamp that the saver wrote.
		assertEquals(saver.timestamp, loader.timestamp);
		assertEquals(ID, q.id);
		assertEquals("Tones", q.title);
		assertEquals("Four tones", q.description);
		// The folder matches the last dotted part of ID.
		assertEquals("Audio540304", q.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, q.order);
		assertEquals(4, q.size());
		assertEquals("2001", q.getItem(0).year);
		// The type "file" loads back as the FILE source.
		assertEquals(AudioItem.Source.FILE, q.getItem(1).source);
		assertEquals("C", q.getItem(2).title);
		assertEquals("https://example.com/d.mp3", q.getUrl(3));

		try (OutputStream out = new FileOutputStream(app.getFileStreamPath("p.json"))) {
			// Truncated JSON with an array left open.
			out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
		}
		loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		assertTrue(loader.hasFailed());
		// A failed load yields no playlist.
		assertNull(loader.toPlaylist(app));
	}

	@Test
	public void expandReadsServedListsAndSkipsUnreadableOnes() throws Exception {
		try (LocalServer server = new LocalServer(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/radio/list.m3u")) {
				// Duration -1 makes Radio One LIVE and 120 makes Show REMOTE; the relative paths
				// resolve against the list's URL.
				byte[] m3u = "#EXTM3U\n#EXTINF:-1,Radio One\none\n#EXTINF:120,Show\nshow.mp3\n".getBytes("UTF-8");
				LocalServer.reply(exchange, "audio/x-mpegurl", m3u, m3u.length);
			} else if (path.equals("/radio/list.pls")) {
				// Length1=-1 makes the single entry LIVE.
				byte[] pls = "[playlist]\nFile1=two.mp3\nTitle1=Two\nLength1=-1\nNumberOfEntries=1\n".getBytes("UTF-8");
				LocalServer.reply(exchange, "audio/x-scpls", pls, pls.length);
			} else {
				// missing.m3u gets a 404 and adds no tracks.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		})) {
			String base = server.url("/radio/");
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Radio").expand(
					new String[] {base + "list.m3u", base + "missing.m3u", base + "list.pls", "a.wav"},
					new String[] {"M3U", "Missing", "PLS", "A"}, new String[] {"m", "x", "p", "a"},
					new String[] {"playlist", "playlist", "playlist", "asset"});
			Playlist p = expander.build();
			// 2 tracks from the m3u, 0 from the missing list, 1 from the pls and the asset make 4.
			assertEquals(4, p.size());
			assertEquals("Radio One", p.getItem(0).title);
			assertEquals(base + "one", p.getUrl(0));
			assertEquals(AudioItem.Source.LIVE, p.getItem(0).source);
			assertEquals(base + "show.mp3", p.getUrl(1));
			assertEquals(AudioItem.Source.REMOTE, p.getItem(1).source);
			// Entries from a list take that list's description, here "m".
			assertEquals("m", p.getItem(1).description);
			assertEquals(base + "two.mp3", p.getUrl(2));
			assertEquals("Two", p.getItem(2).title);
			assertEquals(AudioItem.Source.LIVE, p.getItem(2).source);
			assertEquals(AudioItem.Source.ASSET, p.getItem(3).source);

			expander.cancel();
			// After cancel, build returns null instead of a playlist.
			assertNull(expander.build());
		}
	}
}
