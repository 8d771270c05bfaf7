package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files, with UI progress informed through the use of local broadcasts
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * The root for the service's actions
	 */
	private static final String SERVICE = "com.mivorio.dev546104.app982002.FileDownloader";

	/**
	 * Sent when the download starts<br>
	 * <b>Passed through extras:</b>
	 * {@link #EXTRA_FROM_URI}
	 * {@link #EXTRA_TO_PATH}
	 * plus any extra provided in the original intent
	 */
	public static final String ACTION_BROADCAST_DOWNLOADING = SERVICE + ".broadcast.DOWNLOADING";

	/**
	 * Is sent from time to time to update the user about download progress<br>
	 * <b>Passed through extras:</b>
	 * {@link #EXTRA_FROM_URI}
	 * {@link #EXTRA_PROGRESS_BYTES}
	 * {@link #EXTRA_TOTAL_BYTES}
	 * plus any extra provided in the original intent
	 */
	public static final String ACTION_BROADCAST_PROGRESS = SERVICE + ".broadcast.PROGRESS";

	/**
	 * Sent if the download was cancelled before completion<br>
	 * <b>Passed through extras:</b>
	 * {@link #EXTRA_FROM_URI}
	 * plus any extra provided in the original intent
	 */
	public static final String ACTION_BROADCAST_CANCELLED = SERVICE + ".broadcast.CANCELLED";

	/**
	 * Sent if the download completed successfully<br>
	 * <b>Passed through extras:</b>
	 * {@link #EXTRA_FROM_URI}
	 * {@link #EXTRA_TO_PATH}
	 * plus any extra provided in the original intent
	 */
	public static final String ACTION_BROADCAST_DOWNLOADED = SERVICE + ".broadcast.DOWNLOADED";

	/**
	 * Sent if any error occurred during download<br>
	 * <b>Passed through extras:</b>
	 * {@link #EXTRA_FROM_URI}
	 * {@link #EXTRA_ERROR_MESSAGE}
	 * plus any extra provided in the original intent
	 */
	public static final String ACTION_BROADCAST_ERROR = SERVICE + ".broadcast.ERROR";

	/**
	 * Use to post a cancellation request for a download with a specific URI.
     * Optionally use {@link #EXTRA_TIMESTAMP} to specify when the original
     * download started.<br>
	 * An immediate {@link #ACTION_BROADCAST_CANCELLED} will be sent and the
     * service will stop; the running download stops when it detects the cancellation.
	 */
	public static final String ACTION_CANCEL = SERVICE + ".action.CANCEL";

	private static final String EXTRAS_BASE = "com.mivorio.dev546104.app982002.extra.";

	/**
	 * Use this intent extra parameter to specify the timestamp for when a
	 * task was started.
	 * If specified for a {@link #ACTION_CANCEL} action the canceler will only
     * cancel the current download if its timestamp is later or equal to the one
     * currently processing, to avoid cancelling in the case of a delayed
     * cancellation for an earlier download.
	 */
	public static final String EXTRA_TIMESTAMP = EXTRAS_BASE + "TIMESTAMP";

	/**
	 * Use this intent extra parameter to specify the uri to download from.
	 * Also set in broadcasts to communicate the source file being downloaded.
	 */
	public static final String EXTRA_FROM_URI = EXTRAS_BASE + "FROM_URI";

	/**
	 * Use this intent extra parameter to specify where to save the downloaded file.
	 * Can point directly to a file or to a directory, in which case original file name
	 * will be used if possible.
	 */
	public static final String EXTRA_TO_PATH = EXTRAS_BASE + "TO_PATH";

	/**
	 * Use this intent extra parameter to specify extra content for the accept header
	 */
	public static final String EXTRA_ACCEPT_HEADER = EXTRAS_BASE + "ACCEPT_HEADER";

	/**
	 * Defaults to true. Set to false to not overwrite files if a file already exists
	 */
	public static final String EXTRA_OVERWRITE = EXTRAS_BASE + "OVERWRITE";

	/**
	 * Use this intent extra parameter to specify a {@code List<String>}
	 * of unacceptable mime types.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRAS_BASE + "UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set in a broadcast to communicate the download progress (bytes downloaded so far)
	 */
	public static final String EXTRA_PROGRESS_BYTES = EXTRAS_BASE + "PROGRESS_BYTES";

	/**
	 * Set in a broadcast to communicate the total expected download progress (file size)
	 */
	public static final String EXTRA_TOTAL_BYTES = EXTRAS_BASE + "TOTAL_BYTES";

	/**
	 * Set in a broadcast to communicate any error condition
	 */
	public static final String EXTRA_ERROR_MESSAGE = EXTRAS_BASE + "ERROR_MESSAGE";

	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;
	volatile ProgressCallback progressCallback;
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent intent) {
        // This returns null without broadcasting; the caller has already checked both values, so
        // this only guards direct calls.
        if (fromUri == null || toPath == null)
            return null;

		final File toFile = new File(toPath);
		final File targetFile;
		// When the target is an existing directory, the file name comes from the URI. A target
		// that does not exist yet is treated as a file path.
		if (toFile.isDirectory()) {
			final String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			targetFile = new File(toFile, fileName);
		} else
			targetFile = toFile;

		// With overwrite off, an existing file counts as a success and the DOWNLOADED broadcast
		// still follows.
		if (!overwrite && targetFile.exists())
			return targetFile;

		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-" + FileDownloader.class.getSimpleName());
		try {
			if (wifiLock != null) {
				// Without reference counting, one release undoes the acquire regardless of how
				// many acquires happened.
				wifiLock.setReferenceCounted(false);
				try {
					// Some devices throw when acquiring the lock; the download then continues
					// without it.
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
            try {
				final String targetPath = targetFile.getAbsolutePath();
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, targetPath);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The callback is kept in a field so that cancel and onDestroy can set its flag
				// during the download. `new Intent(intent)` copies the request so progress
				// broadcasts carry its extras.
				progressCallback = new ProgressCallback(fromUri, new Intent(intent));
				DownloadUtils.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressCallback);
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), intent);
                return null;
            }
        } finally {
            // The isHeld check covers an acquire that failed above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return targetFile;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The service being destroyed mid-download is treated as a cancellation.
		cancelled = true;
		if (progressCallback != null)
			progressCallback.cancelled = true;
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// These fields are volatile because onStartCommand reads them on the main thread while
		// this method runs on the worker thread.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// With the URI or target missing, only an error is broadcast and no download is attempted.
		if (fromUri == null || toPath == null)
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
			final File targetFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a download that finished or failed
            // after a cancel still reports only CANCELLED.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
			else if (targetFile != null)
				broadcastDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
        }
    }

	/**
	 * Handles {@link #ACTION_CANCEL} requests: the currently executing download is
	 * cancelled if no URI is given, or if its URI matches and it did not start after
	 * the given {@link #EXTRA_TIMESTAMP}. An immediate cancellation broadcast is posted
	 * and the service is stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Either timestamp being 0 means it was not supplied, so the check passes; a
				// cancel stamped before the running download started is ignored. For example,
				// cancel 100 against running 150 leaves it running, while 150 or 0 cancels it.
				final boolean notEarlier = !((timestamp != 0) && (this.timestamp != 0) && (timestamp < this.timestamp));
				// A null URI cancels whatever is running. An empty URI never matches, so it
				// cancels nothing.
				if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notEarlier)) {
					cancelled = true;
					if (progressCallback != null)
						progressCallback.cancelled = true;
			        // This broadcast carries the running download's URI, not the URI in the
			        // request, so it may be null when nothing has started.
			        broadcastCancelled(this.fromUri, intent);
					// Stopping the service calls onDestroy, which sets the cancel flags again. The
					// running download only ends when the next progress call returns true.
					stopSelf();
				}
			}
		}
		// Cancel intents are also passed on to the queue, where onHandleIntent skips them, so the
		// service still stops after its last request.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastCancelled(final String fromUri, final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This relays download progress as broadcasts and reports cancellation back to DownloadUtils
	 * through the return value of onProgress.
	 */
	private final class ProgressCallback implements DownloadUtils.ProgressListener {
		private String fromUri;
		volatile boolean cancelled;
		private long totalBytes;
		private Intent sourceIntent;

		ProgressCallback(final String fromUri, final Intent sourceIntent) {
			super();
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getChunkSize() {
			//Minimum 2 MB chunks or larger if larger files
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			// Returning true asks the download to stop; once cancelled, no more progress
			// broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	private void broadcastProgress(final String fromUri, final long progressBytes,
								   final long totalBytes,
								   final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(final String fromUri, final String toPath,
									 final Intent intent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
