/*
 * Both cache services share the foreground notification and the local broadcast reply kept here.
 * The saver only writes a map that AudioCacheService already holds; it never reads or creates one.
 * The reply always carries the file name, so AudioCacheService can match it to the request.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.renratia.newsongssinhala.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Keeps the process in the foreground while the file is written.
		showForeground(this);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		// Stays ERROR when no map is registered under the name or when the write throws.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Bundle extras = new Bundle();
		extras.putString(EXTRA_FILENAME, fileName);
		reply(this, "com.renratia.newsongssinhala.AudioCacheSaver.broadcast." + result, extras);
		// true also removes the notification that showForeground posted.
		stopForeground(true);
	}

	/**
	 * The cache services that are started in the foreground show the cache's notification.
	 */
	static void showForeground(Service service) {
		// Both cache services use the same notification id, so one notification stands for either
		// of them.
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	/**
	 * Sends a local broadcast to AudioCacheService.
	 */
	static void reply(Service service, String action, Bundle extras) {
		// The category is added so receivers whose filters require CATEGORY_DEFAULT still match.
		LocalBroadcastManager.getInstance(service).sendBroadcast(
				new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
	}
}
