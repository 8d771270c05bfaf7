package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms directory, registers the copy
 * with the media store and makes it the default sound of that type. Answers with the local
 * broadcast {@link #RINGTONE_SET}, or {@link #ERROR} with an {@link #ERROR_MESSAGE}.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Shared prefix of the extras and actions below.
	 */
	private static final String SERVICE = "com.mivorio.dev546104.app982002.SetRingtoneService";

	/** The {@link AudioItem} to set; live items are refused */
	static final String AUDIO_ITEM = SERVICE + ".AUDIO_ITEM";
	/** The playlist's asset folder (may be null or empty) */
	static final String AUDIO_FOLDER = SERVICE + ".AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
	static final String RINGTONE_TYPE = SERVICE + ".RINGTONE_TYPE";

	static final String RINGTONE_SET = SERVICE + ".RINGTONE_SET";
	static final String ERROR = SERVICE + ".ERROR";
	/**
	 * This key uses a different prefix from the others, so receivers must use the constant.
	 */
	static final String ERROR_MESSAGE = "com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE";

	/** A copy is read whole; it reports no progress and is never stopped. */
	private static final DownloadUtils.ProgressListener NO_PROGRESS = new DownloadUtils.ProgressListener() {
		@Override
		public int getChunkSize() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean onProgress(long progressBytes) {
			return false;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
		}
	};

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type means a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			File copy = copyToSounds(item, intent.getStringExtra(AUDIO_FOLDER), type);
			// The default changes only after the copy is registered; an IOException before this
			// point leaves the old default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(copy, item, type));
			reply(RINGTONE_SET, null);
		} catch (IOException e) {
			// A null exception message sends ERROR without ERROR_MESSAGE.
			reply(ERROR, e.getMessage());
		}
	}

	private File copyToSounds(AudioItem item, String folder, int type) throws IOException {
		// Opened first so a live item fails before anything is written.
		InputStream source = openSource(item, folder);
		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		// Named after the last segment of item.uri, e.g. "dir/song.mp3" gives "song.mp3". A copy
		// with the same name is overwritten.
		File copy = new File(dir, new File(item.uri).getName());
		if (source == null) {
			// An undownloaded remote track is fetched from its URL straight into the copy.
			DownloadUtils.download(item.uri, copy, "audio/*", Collections.singletonList("text/html"), NO_PROGRESS);
			return copy;
		}
		// Try-with-resources closes the source even when the directory cannot be made.
		try (InputStream in = source) {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to create " + dir);
			}
			copy(in, copy);
		}
		return copy;
	}

	private static void copy(InputStream in, File copy) throws IOException {
		try (OutputStream out = new FileOutputStream(copy)) {
			// The buffer is 8 KiB.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			// A partial file is deleted so no truncated sound is left; the delete result is
			// ignored and the first exception rethrown.
			copy.delete();
			throw e;
		}
	}

	/**
	 * An asset is read at folder/uri (just uri without a folder), a file at its path, a remote
	 * track from its downloaded copy in the screens' shared cache. A remote track that is not
	 * downloaded gives null: it is read from its URL. Live tracks have no source, so they are refused.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3"; a null or empty folder
			// gives "bell.mp3".
			String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
			// openFd works only for assets stored uncompressed; a compressed asset throws
			// FileNotFoundException.
			return getAssets().openFd(path).createInputStream();
		}
		if (item.source == AudioItem.Source.FILE) {
			return new FileInputStream(item.uri);
		}
		if (item.isCacheable()) {
			String cached = AudioCacheMap.getDownloadedPath(item.uri);
			return cached != null ? new FileInputStream(cached) : null;
		}
		// Live items end here and get an ERROR reply.
		throw new FileNotFoundException("No local copy of " + item.uri);
	}

	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			// Unknown types go to Ringtones, yet register then sets none of the three IS_ flags
			// for them.
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Replaces any media store row of the copy with one marked as this type of sound; returns its uri.
	 */
	private Uri register(File copy, AudioItem item, int type) throws IOException {
		String path = copy.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(copy.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? copy.getName() : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// The table, internal or external, is chosen from the path.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// Rows are matched by path. The old row is deleted first so setting the same file again
		// leaves a single row.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = resolver.insert(table, values);
		// A refused insert becomes an IOException and so an ERROR reply.
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	private void reply(String action, String errorMessage) {
		Intent reply = new Intent(action);
		// Every category of an intent must match, so receivers' filters must list
		// CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (errorMessage != null) {
			reply.putExtra(ERROR_MESSAGE, errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
