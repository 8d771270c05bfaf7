package com.mivorio.dev546104.app982002;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play order and repeat mode. The id is the owning activity's
 * class name; its assets live in the folder named after the activity's simple name.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum PlaylistTrigger { AUTOMATIC }

	/** MANUAL moves even under ONE_TRACK; COMPLETED (a track ended) stays on the track then. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Created once under prepare's lock and shared by all playlists.
	 */
	private static Random random;
	/** Application context, kept for reading asset playlists on the managers' worker threads. */
	private static volatile Context appContext;

	String id;
	String title;
	String description, artist, album, imageUrl;
	String folder;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 until a track is chosen; only valid indexes are stored.
	 */
	private int currentIndex = -1;
	/**
	 * A permutation of the indexes, rebuilt when missing or when the size changed.
	 */
	private int[] shuffleOrder;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// Id "com.example.RadioActivity" gives folder "RadioActivity"; an id without dots is its
		// own folder.
		folder = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
	}

	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	private static void remember(Context c) {
		appContext = c.getApplicationContext();
	}

	/** True when a track entry is a playlist file that EXPAND must read. */
	static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
		// Remembers the context even when the answer is false, so later asset reads work.
		remember(c);
		for (String type : c.getResources().getStringArray(typesArrayRes)) {
			if ("playlist".equals(type)) {
				return true;
			}
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean matches(Playlist other) {
		// Needs a non-null id on this playlist.
		return other != null && id.equals(other.id);
	}

	boolean isEqualTo(Object other) {
		// Identity only, unlike matches, which compares ids.
		return this == other;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int i) {
		// Invalid indexes are ignored, so currentIndex stays valid or -1.
		if (isValidIndex(i)) {
			currentIndex = i;
		}
	}

	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	boolean isCurrent(int i) {
		return i == currentIndex && isValidIndex(i);
	}

	String getUrl(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	/** A new random order in which the current track comes first, so it stays current. */
	void shuffle() {
		prepare();
		int[] o = new int[items.size()];
		for (int i = 0; i < o.length; i++) {
			o[i] = i;
		}
		// Fisher-Yates: every order is equally likely.
		for (int i = o.length - 1; i > 0; i--) {
			swap(o, i, random.nextInt(i + 1));
		}
		// [2,0,1] with current track 1 becomes [1,0,2]. With no current track (-1) nothing moves.
		for (int i = 0; i < o.length; i++) {
			if (o[i] == currentIndex) {
				swap(o, 0, i);
			}
		}
		shuffleOrder = o;
	}

	private static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	/** The track at a position of the play order. */
	private int trackAt(int position) {
		if (order != PlaylistOrder.SHUFFLE) {
			return position;
		}
		// A list that grew or shrank gets a new order, with the current track first.
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			shuffle();
		}
		return shuffleOrder[position];
	}

	private int positionOf(int index) {
		for (int p = 0; p < items.size(); p++) {
			if (trackAt(p) == index) {
				return p;
			}
		}
		// Also -1 for index -1, so advance from no track starts at position 0.
		return -1;
	}

	/**
	 * Moves to the next track of the play order; ALL_TRACKS wraps. Returns false, leaving the index
	 * as it is, when there is no next track.
	 */
	boolean advance(AdvanceReason reason) {
		// ONE_TRACK repeats only on completion, and only with a current track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// At the last position, 4 of 5, position 5 wraps to 0 under ALL_TRACKS and fails
		// otherwise.
		return moveTo(positionOf(currentIndex) + 1);
	}

	/** Moves to the previous track of the play order; ALL_TRACKS wraps. */
	boolean previous() {
		// With no current track, previous goes to position 0.
		return moveTo(isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0);
	}

	private boolean moveTo(int position) {
		if (items.isEmpty()) {
			return false;
		}
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Before the start wraps to the last position, past the end to the first.
			position = position < 0 ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Builds playlists: an activity's from its track arrays at once, or a manager's by reading the
	 * playlist files among the tracks on its worker thread. cancel comes from the main thread.
	 */
	static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 5000;
		/**
		 * Matches lines like "File1=a.mp3"; the number ties File, Title and Length of one entry
		 * together.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(File|Title|Length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

		private enum State { PENDING, RUNNING, DONE }

		String key;
		String id;
		PlaylistTrigger trigger;
		PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String description, artist, album, imageUrl;

		private String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile: the main thread reads these while the worker writes them.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		PlaylistExpander(Context c) {
			remember(c);
			if (c instanceof Activity) {
				// A plain Context gives no title; it stays null.
				title = String.valueOf(((Activity) c).getTitle());
			}
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Reads the four track arrays; playlist entries are left out, as they need the network. */
		PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = c.getResources();
			// The arrays are parallel, entry i of each describing track i; files sets the count,
			// so the others must be at least as long.
			add(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
					res.getStringArray(typesRes), false);
			return this;
		}

		/** Blocking: reads each playlist entry into its tracks. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only expand sets RUNNING; withResources leaves the state PENDING.
			state = State.RUNNING;
			add(files, titles, descriptions, types, true);
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean readLists) {
			// A cancel stops between entries; build then returns null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				if (!"playlist".equals(types[i])) {
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
							AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US))));
				} else if (readLists) {
					tracks.addAll(readList(files[i], titles[i], descriptions[i]));
				}
			}
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}

		/**
		 * Reads an m3u or pls list from an http(s) URL or an asset path. An unreadable list gives no
		 * tracks. Entries of an asset list that are not URLs are assets of the playlist's folder; a
		 * length of -1 marks a live stream.
		 */
		private List<AudioItem> readList(String location, String listTitle, String listDescription) {
			// Keyed by pls number or m3u position, in first-seen order.
			Map<String, AudioItem> entries = new LinkedHashMap<>();
			boolean web = location.startsWith("http://") || location.startsWith("https://");
			try {
				InputStream in;
				if (web) {
					HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
					connection.setConnectTimeout(TIMEOUT_MILLIS);
					connection.setReadTimeout(TIMEOUT_MILLIS);
					in = connection.getInputStream();
				} else if (appContext != null) {
					in = appContext.getAssets().open(location);
				} else {
					// Without a remembered context an asset list cannot be opened, so it gives no
					// tracks.
					return new ArrayList<>();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				String extTitle = null;
				boolean extLive = false;
				try {
					// Cancel is checked per line; entries read so far are kept.
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						Matcher pls = PLS_LINE.matcher(line);
						if (pls.matches()) {
							// File, Title and Length of the same number fill one entry, in any
							// order.
							AudioItem item = entry(entries, pls.group(2), listDescription);
							String field = pls.group(1).toLowerCase(Locale.US);
							if (field.equals("file")) {
								item.uri = pls.group(3);
							} else if (field.equals("title")) {
								item.title = pls.group(3);
							} else if (pls.group(3).trim().equals("-1")) {
								item.source = AudioItem.Source.LIVE;
							}
						} else if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// "#EXTINF:-1,Title" marks the next uri line as live with that title;
							// 8 is the length of "#EXTINF:".
							extLive = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
							extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
								&& !line.matches("\\w+=.*")) {
							// Keys "m3u0", "m3u1" and on cannot clash with the digit-only pls
							// numbers.
							AudioItem item = entry(entries, "m3u" + entries.size(), listDescription);
							item.uri = line;
							item.title = extTitle;
							item.source = extLive ? AudioItem.Source.LIVE : null;
							// EXTINF data applies to the next uri line only.
							extTitle = null;
							extLive = false;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				return new ArrayList<>();
			}
			List<AudioItem> found = new ArrayList<>();
			for (AudioItem item : entries.values()) {
				// pls entries with only a Title or Length have no uri and are dropped.
				if (item.uri == null || item.uri.isEmpty()) {
					continue;
				}
				if (web) {
					try {
						item.uri = new URL(new URL(location), item.uri).toString();
					} catch (IOException e) {
						continue;
					}
				}
				boolean url = item.uri.startsWith("http://") || item.uri.startsWith("https://");
				// A LIVE mark stays only on URLs; every other source follows the uri: URL REMOTE,
				// absolute path FILE, else ASSET.
				if (item.source == null || !url) {
					item.source = url ? AudioItem.Source.REMOTE : item.uri.startsWith("/") ? AudioItem.Source.FILE : AudioItem.Source.ASSET;
				}
				if (item.title == null || item.title.isEmpty()) {
					// Untitled entries take the title of the list entry.
					item.title = listTitle;
				}
				found.add(item);
			}
			return found;
		}

		private static AudioItem entry(Map<String, AudioItem> entries, String key, String description) {
			AudioItem item = entries.get(key);
			if (item == null) {
				item = new AudioItem(null, null, description, null);
				entries.put(key, item);
			}
			return item;
		}

		/** The playlist, or null when expanding was cancelled. */
		Playlist build() {
			if (cancelled) {
				return null;
			}
			// A copy of the tracks, so the playlist does not change with this expander.
			Playlist p = new Playlist(id, title, new ArrayList<>(tracks));
			p.description = description;
			p.artist = artist;
			p.album = album;
			p.imageUrl = imageUrl;
			p.order = order;
			p.repeatMode = repeatMode;
			return p;
		}

		void cancel() {
			// Checked between entries and lines; a read blocked on the network sees it only when
			// it returns.
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isPending() {
			return state == State.PENDING;
		}
	}

	/** Reads and writes a playlist as a JSON file in getFilesDir(), stamped with its save time. */
	static class PlaylistLoader {
		enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread, it ends a running load between reads.
		 */
		volatile LoaderState state = LoaderState.IDLE;
		/** Save time of the file, epoch ms. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist toSave) {
			playlist = toSave;
		}

		/** A missing file throws FileNotFoundException; a file that does not parse gives FAILED. */
		void load(Context c, String filename) throws IOException {
			remember(c);
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = c.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n; state != LoaderState.CANCELLED && (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled load leaves playlist and timestamp as they were.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp, id, repeatMode, order and items are required; a missing one throws
				// JSONException, giving FAILED.
				timestamp = json.getLong("timestamp");
				Playlist p = new Playlist(json.getString("id"), json.optString("title", null), new ArrayList<AudioItem>());
				p.description = json.optString("description", null);
				p.artist = json.optString("artist", null);
				p.album = json.optString("album", null);
				p.imageUrl = json.optString("imageUrl", null);
				// An unknown enum name throws IllegalArgumentException, also giving FAILED.
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.order = PlaylistOrder.valueOf(json.getString("order"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
							t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				playlist = p;
				state = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
			}
		}

		/** Writes a temporary file and renames it, so a reader never sees half a playlist. */
		void save(Context c, String filename) throws IOException {
			state = LoaderState.SAVING;
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// put with a null value leaves the key out, and optString reads it back as
					// null.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("source", item.source.name()));
				}
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("artist", playlist.artist)
						.put("album", playlist.album).put("imageUrl", playlist.imageUrl)
						.put("repeatMode", playlist.repeatMode.name()).put("order", playlist.order.name())
						.put("items", tracks).toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Rethrown as IOException so callers handle one exception type.
				throw new IOException(e.getMessage());
			}
			File file = new File(c.getFilesDir(), filename);
			File temp = new File(c.getFilesDir(), filename + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// On Android the rename replaces the old file in one step.
			if (!temp.renameTo(file)) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write " + file);
			}
			state = LoaderState.DONE;
		}

		Playlist toPlaylist(Context c) {
			// The Context is not used; null until a load succeeds, unless a playlist was given to
			// save.
			return playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
