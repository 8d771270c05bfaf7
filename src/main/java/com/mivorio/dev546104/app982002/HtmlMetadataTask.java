package com.mivorio.dev546104.app982002;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's server status on the Shoutcast status page /7.html of the stream's
 * server. Its body is "current listeners,status,peak,max,unique listeners,bitrate,song title",
 * e.g. "12,1,45,100,9,128,Song Title". The listener gets null when the page cannot be had or read.
 */
class HtmlMetadataTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 15000;

	HtmlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected LookupResult doInBackground(String... streamUrls) {
		try {
			return parse(download(new URL(new URL(streamUrls[0]), "/7.html")));
		} catch (IOException e) {
			return null;
		}
	}

	private static String download(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A Shoutcast server answers a client that is not a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// An error status throws IOException here.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return page.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The status in page, or null when it is not a status page. The song title may hold commas. */
	@SuppressWarnings("deprecation")
	private static LookupResult parse(String page) {
		// fromHtml strips the page's tags. The limit of 7 keeps commas of the title in the last
		// field: "12,1,45,100,9,128,A, B" gives the title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			LookupResult result = new LookupResult(fields[6].trim());
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
