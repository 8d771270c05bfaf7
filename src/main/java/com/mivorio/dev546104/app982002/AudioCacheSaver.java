package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file
 * and replies SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** The foreground notification of the cache services, on AudioCacheService's channel. */
	static Notification getNotification(Context context) {
		// The channel id must match the channel AudioCacheService registers.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so the foreground state is taken at once.
		startForeground(R.id.audio_download_notification, getNotification(this));
		// super queues the intent for onHandleIntent on the service's worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
		// A file with no registered map is not written, and the reply is ERROR.
		saveAndReply(this, "AudioCacheSaver", AudioCacheService.getCacheMap(file), file, intent);
	}

	/**
	 * Writes map (ERROR when null) to the private file and replies service's SAVED or ERROR with
	 * the request's extras.
	 */
	static void saveAndReply(Context context, String service, AudioCacheMap map, String file, Intent request) {
		// ERROR stands unless the save succeeds, covering both a null map and an IOException.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(context, file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Example: service "AudioCacheSaver" and result SAVED give the action
		// "com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.SAVED".
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mivorio.dev546104.app982002." + service + ".broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
