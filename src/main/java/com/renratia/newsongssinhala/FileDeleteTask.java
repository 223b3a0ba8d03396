/*
 * Deletes the given paths on a background thread and reports one combined result to the callback
 * on the UI thread.
 */
package com.renratia.newsongssinhala;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the UI thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every remaining path after a failure. With no
			// paths the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleteResult(success);
		}
	}
}
