package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one (action SET_DOWNLOADED):
 * KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else
 * the file, else a new map), which is written back. Replies SAVED or ERROR with the request's
 * extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so the foreground state is taken at once.
		startForeground(R.id.audio_download_notification, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.KEY");
		// A registered map is updated in place, so the map in memory and the file agree.
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		if (map == null) {
			try {
				map = AudioCacheMap.load(this, file);
			} catch (FileNotFoundException e) {
				// With no file yet, a fresh map starts and becomes the file's first content.
				map = new AudioCacheMap(null);
			} catch (IOException e) {
				// An unreadable file is left as it is, and ERROR is the reply.
				e.printStackTrace();
			}
		}
		// map is still null only after an IOException, and saveAndReply then replies ERROR.
		if (map != null) {
			map.setDownloaded(key, true);
			map.setPath(key, intent.getStringExtra("com.mivorio.dev546104.app982002.extra.PATH"));
			// Status is set last, so a status listener called here already finds the path and the
			// downloaded flag.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		}
		AudioCacheSaver.saveAndReply(this, "AudioCacheUpdater", map, file, intent);
	}
}
