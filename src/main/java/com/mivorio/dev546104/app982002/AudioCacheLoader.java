package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap before it replies LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras. The file itself is left alone.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
		String result;
		try {
			// The map is registered before the reply, so a receiver of LOADED can find it through
			// getCacheMap.
			AudioCacheService.putCacheMap(file, AudioCacheMap.load(this, file));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing file replies FILE_NOT_FOUND and registers nothing.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
