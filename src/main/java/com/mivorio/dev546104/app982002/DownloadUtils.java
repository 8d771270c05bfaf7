/*
 * Fetches one URL into a file over a blocking HttpURLConnection, rejecting non-2xx answers and
 * refused MIME types before any byte is written. It then copies the body while feeding byte counts
 * to a ProgressListener, which can stop the copy. The listener gets setTotalBytes first and
 * getChunkSize next. It then gets onProgress whenever at least a chunk has arrived since the last
 * report, plus once at the end. The finally block disconnects and deletes the target file unless
 * that final onProgress returned false.
 */
package com.mivorio.dev546104.app982002;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one URL into a file, with progress reported to a listener.
 */
final class DownloadUtils {
	private static final int TIMEOUT_MILLIS = 15000;

	interface ProgressListener {
		int getChunkSize();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Downloads fromUri into toFile. A stop requested by the listener returns normally; the
	 * partial file is deleted on failure or stop.
	 */
	static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// Stays false until the last step, so any exception, stop or early return lets finally
		// delete toFile.
		boolean complete = false;
		try {
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			// Redirects are already followed, so this is the final response's code; 304 or 404
			// both throw.
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after ';' are dropped, so "Audio/MPEG; charset=x" is compared as
				// "Audio/MPEG", ignoring case.
				final String mimeType = contentType.split(";")[0].trim();
				for (String refused : unacceptableMimeTypes)
					if (refused.equalsIgnoreCase(mimeType))
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
			}
			// Is -1 when the server gives no length; the listener then gets -1 and the length
			// check after the loop is skipped.
			final int contentLength = connection.getContentLength();
			listener.setTotalBytes(contentLength);
			final int chunkSize = listener.getChunkSize();
			final File parent = toFile.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Unable to create " + parent);
			final byte[] buffer = new byte[8192];
			long progress = 0, reported = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(toFile)) {
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					progress += read;
					// With a chunkSize of 65536 and full 8192-byte reads, reports come at 65536,
					// 131072 and so on; a chunkSize of 0 or less reports after every read.
					if (progress - reported >= chunkSize) {
						reported = progress;
						// A stop returns from inside the try with complete still false, so the
						// partial file is deleted and the caller sees a normal return.
						if (listener.onProgress(progress))
							return;
					}
				}
			}
			// The JVM's HttpURLConnection ends a body cut short without an error.
			if (contentLength >= 0 && progress != contentLength)
				throw new IOException("Connection closed after " + progress + " of " + contentLength + " bytes from " + fromUri);
			// The final report carries the whole count even if it is under a chunk; true here
			// still discards the finished file.
			complete = !listener.onProgress(progress);
		} finally {
			connection.disconnect();
			if (!complete)
				toFile.delete();
		}
	}
}
