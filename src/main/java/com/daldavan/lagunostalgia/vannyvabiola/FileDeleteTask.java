/*
 * Calls File.delete on each path given to execute, on a background thread. The combined result
 * goes to the callback in onPostExecute on the main thread.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (final String path : paths) {
			// &= keeps going after a failure, so every path is tried. A path that doesn't exist
			// counts as a failure. No paths at all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}
}
