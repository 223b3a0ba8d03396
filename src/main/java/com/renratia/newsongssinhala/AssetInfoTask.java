/*
 * Reads a title in LoadTask's background step from the first descriptor only. The retriever is
 * pointed at the descriptor's offset and length, since an asset can be a slice of a larger file. A
 * failed read gives ShoutcastInfo.none() instead of an exception.
 */
package com.renratia.newsongssinhala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset file; no tag gives ShoutcastInfo.none().
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return titleInfo(retriever);
		} catch (RuntimeException e) {
			return ShoutcastInfo.none();
		} finally {
			// Release and close run on every path; the descriptor belongs to this task once it is
			// passed in.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static ShoutcastInfo titleInfo(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// A missing tag and an empty one are treated alike.
		return title != null && !title.isEmpty() ? new ShoutcastInfo(title) : ShoutcastInfo.none();
	}
}
