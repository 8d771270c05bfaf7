/*
 * Robolectric tests for AudioCacheMap: how a merge treats entries found in both maps or only in
 * the other, and how createPath picks a file name in the cache directory. The map under test has a
 * deletion listener that records each call as key, path and done flag in a list, so tests can see
 * which copies were removed. setUp initialises CachePreferences before reading the map's
 * directory, and creates that directory so test files can be put in it.
 */
package com.mivorio.dev546104.app982002;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map rules the cache jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> deleted = new ArrayList<>();
	/**
	 * Each deletion is stored as one "key path done" string, which the merge test compares
	 * directly.
	 */
	private final AudioCacheMap map = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + path + " " + done));
	private File directory;

	@Before
	public void setUp() {
		// Initialised first, because the cache directory is read right after.
		CachePreferences.init(RuntimeEnvironment.getApplication());
		directory = new File(map.getDirectory());
		directory.mkdirs();
	}

	/**
	 * Creates an empty file in the cache directory and fails the test if the name is already
	 * taken.
	 */
	private File file(String name) throws Exception {
		final File file = new File(directory, name);
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void mergeKeepsExistingEntriesAndDropsTheOtherDownloadedCopy() throws Exception {
		final File mine = file("mine.wav"), theirs = file("theirs.wav");
		map.setStatus("both", CacheItem.CacheState.DOWNLOADED);
		map.setDownloaded("both", true);
		map.setPath("both", mine.getPath());
		// The other map has no listener of its own; the deletion is expected on this map's
		// listener.
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("both", CacheItem.CacheState.PAUSED);
		other.setDownloaded("both", true);
		other.setPath("both", theirs.getPath());
		other.setProgress("both", 900);
		other.setStatus("only", CacheItem.CacheState.QUEUED);
		other.setProgress("only", 300);

		// This map keeps its DOWNLOADED entry with its own path and progress 0, and gains "only"
		// as QUEUED at 300. The other map's downloaded copy of "both" is deleted from disk and
		// reported once.
		map.merge(other);

		final CacheItem both = map.getItem("both");
		assertEquals(asList(CacheItem.CacheState.DOWNLOADED, mine.getPath(), 0), asList(both.state, both.fileName, both.progress));
		assertEquals(asList(CacheItem.CacheState.QUEUED, 300), asList(map.getItem("only").state, map.getItem("only").progress));
		assertTrue(mine.exists());
		assertFalse(theirs.exists());
		assertEquals(asList("both " + theirs.getPath() + " true"), deleted);
		// A copy the existing entry does not have is kept.
		other.setPath("only", file("only.wav").getPath());
		other.setDownloaded("only", true);
		map.merge(other);
		assertTrue(new File(other.getPath("only")).exists());
		// The count stays at one, the deletion from the first merge.
		assertEquals(1, deleted.size());
	}

	@Test
	public void createPathNamesTheFileAfterTheLastSegmentAndAvoidsTakenNames() throws Exception {
		// %20 becomes a space, which the file name turns into an underscore, and the query part is
		// dropped: My_Song.mp3.
		final String song = "http://127.0.0.1/music/My%20Song.mp3?session=1";
		final String path = map.createPath(song);
		assertEquals(new File(directory, "My_Song.mp3").getPath(), path);
		map.setPath(song, path);
		// The entry's own name is free for it; another key with the same name gets a number.
		assertEquals(path, map.createPath(song));
		// A different key with the same last segment gets -1 before the extension.
		assertEquals(new File(directory, "My_Song-1.mp3").getPath(), map.createPath("http://127.0.0.1/other/My%20Song.mp3"));
		// A file already on disk is not reused.
		file("tone.wav");
		assertEquals(new File(directory, "tone-1.wav").getPath(), map.createPath("http://127.0.0.1/tone.wav"));
		// A URL with no last segment falls back to the name audio, with no extension.
		assertEquals(new File(directory, "audio").getPath(), map.createPath("http://127.0.0.1/"));
		// A key that is already a path (the sync tasks pass one) is its own path.
		assertEquals(path, map.getPath(path));
	}
}
