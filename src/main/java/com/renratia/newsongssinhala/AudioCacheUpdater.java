/*
 * Works on the map that AudioCacheService holds for the file when there is one, so the change
 * shows in memory as well. Otherwise it reads the file, or starts an empty map when no file
 * exists, and the change reaches only the file. The reply always carries KEY; PATH and the
 * autoplay extras are added only on success.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under another cache file than the current one: marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. Answers with
 * SAVED (with the download's AUTOPLAY extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showForeground(this);
		String fileName = intent.getStringExtra("com.renratia.newsongssinhala.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renratia.newsongssinhala.extra.KEY");
		Bundle extras = new Bundle();
		extras.putString("com.renratia.newsongssinhala.extra.KEY", key);
		String result = "ERROR";
		// Any other action writes nothing and answers ERROR.
		if ("com.renratia.newsongssinhala.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				AudioCacheMap map = AudioCacheService.findCache(fileName);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, fileName);
					} catch (FileNotFoundException e) {
						// A missing file is not an error here; the download is recorded in a new
						// map of default capacity.
						map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					}
				}
				String path = intent.getStringExtra("com.renratia.newsongssinhala.extra.PATH");
				// Path first, then the downloaded flag, then the status; setStatus notifies only a
				// map that has a listener, so a map read from file notifies no one.
				map.setFilePath(key, path);
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// The file is rewritten even when the map came from the registry.
				map.write(this, fileName);
				extras.putString("com.renratia.newsongssinhala.extra.PATH", path);
				extras.putBoolean("com.renratia.newsongssinhala.extra.AUTOPLAY",
						intent.getBooleanExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false));
				// Passed on as received, so it is null when the request carried none.
				extras.putParcelable("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT",
						intent.getParcelableExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT"));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, "com.renratia.newsongssinhala.AudioCacheUpdater.broadcast." + result, extras);
		stopForeground(true);
	}
}
