/*
 * Runs on the IntentService worker, one intent at a time. The outcome word becomes the suffix of
 * the broadcast action. The extras always carry the file name, whether or not the load worked.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name,
 * then answers with LOADED, FILE_NOT_FOUND or ERROR (MERGE_AND_DELETE is echoed back).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			// The map is registered only when the whole file was read; a failed read leaves the
			// registry as it was.
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Bundle extras = new Bundle();
		extras.putString(AudioCacheSaver.EXTRA_FILENAME, fileName);
		// Defaults to false when the request did not carry the flag.
		extras.putBoolean("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.renratia.newsongssinhala.extra.MERGE_AND_DELETE", false));
		AudioCacheSaver.reply(this, "com.renratia.newsongssinhala.AudioCacheLoader.broadcast." + result, extras);
	}
}
