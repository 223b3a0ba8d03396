/*
 * Runs as the background step of a LoadTask: it opens the first URI with MediaMetadataRetriever
 * and hands that to AssetInfoTask.titleInfo.
 */
package com.renratia.newsongssinhala;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a file on the network; no tag gives ShoutcastInfo.none().
 */
public class RemoteInfoTask extends LoadTask<String> {
	public RemoteInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only uris[0] is read, and the empty header map selects the network form of
			// setDataSource.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AssetInfoTask.titleInfo(retriever);
		} catch (RuntimeException e) {
			return ShoutcastInfo.none();
		} finally {
			try {
				// The retriever is released on every path, including after a failure.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
