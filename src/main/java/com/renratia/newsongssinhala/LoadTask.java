/*
 * Runs a track-info load off the UI thread. A subclass returns the result of fail on error;
 * onPostExecute then calls onError first and onTrackInfoLoaded in every case.
 */
package com.renratia.newsongssinhala;

import android.os.AsyncTask;

/**
 * Loads the info of a track in the background and hands it to its callback on the UI thread: a
 * failure first goes to onError, then the callback gets ShoutcastInfo.none().
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
	public interface Callback {
		void onTrackInfoLoaded(ShoutcastInfo info);

		default void onError(String errorMessage, int error) {
		}
	}

	private final Callback callback;
	private String errorMessage;
	private int error;

	protected LoadTask(Callback callback) {
		this.callback = callback;
	}

	/** Records a failure of the load, for onError. */
	protected ShoutcastInfo fail(String message, int code) {
		errorMessage = message;
		error = code;
		return ShoutcastInfo.none();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Either a message or a non-zero code counts as an error, so fail with null and 0 reports
		// none.
		if (errorMessage != null || error != 0) {
			callback.onError(errorMessage, error);
		}
		callback.onTrackInfoLoaded(info);
	}
}
