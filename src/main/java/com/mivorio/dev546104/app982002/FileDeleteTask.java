package com.mivorio.dev546104.app982002;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the UI thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean succeeded);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		final File file = new File(paths[0]);
		// A file that is already missing counts as deleted.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		// Runs on the UI thread.
		callback.onDeleteFinished(succeeded);
	}
}
