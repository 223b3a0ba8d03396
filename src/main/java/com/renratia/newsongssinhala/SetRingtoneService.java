/*
 * Runs on the IntentService worker thread. It reads the item, ringtone type and folder from the
 * extras, finds or makes a local file, and registers that file in MediaStore with the flag for its
 * type. It then makes the file the system default for that type. One local broadcast is always
 * sent, and it is RINGTONE_SET only when the MediaStore insert returned a URI.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the local file of an item (its asset, or its downloaded file) the default ringtone,
 * notification or alarm sound, and answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.renratia.newsongssinhala.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Defaults to the phone ringtone when the extra is missing.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so a null file, a null URI or an exception each report failure.
		String result = "ERROR";
		try {
			File file = localFile(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
			if (file != null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				// Exactly one of the three flags is true for each of the three standard types, and
				// any other type value sets none of them.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				// The content URI is picked from the file's path, so internal and external files
				// go to their own tables.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = "RINGTONE_SET";
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent after the try block, so the caller always gets an answer, even after an exception.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * The asset copied out to the ringtones folder, or the downloaded file; null when the item has
	 * no local file.
	 */
	private File localFile(AudioItem item, String folder) throws IOException {
		if (item == null) {
			return null;
		}
		if (item.isAsset()) {
			// An asset is copied into the app's external ringtones folder under the last segment
			// of its URI, overwriting any earlier copy with that name.
			File file = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES), new File(item.uri).getName());
			try (InputStream in = getAssets().open(item.assetPath(folder));
					OutputStream out = new FileOutputStream(file)) {
				// The whole asset is read into memory before it is written out.
				out.write(AudioCacheMap.readFully(in));
			}
			return file;
		}
		// Downloaded items are looked up in the audio cache map, and a missing cache or a missing
		// file for the URI gives null.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		String path = cache != null ? cache.getExistingFilePath(item.uri) : null;
		return path != null ? new File(path) : null;
	}
}
