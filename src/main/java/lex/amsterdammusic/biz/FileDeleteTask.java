/*
 * Deletes one file on an AsyncTask worker thread and reports the boolean result back on the main
 * thread through a callback.
 */
package lex.amsterdammusic.biz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result to the callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used; delete gives false for a missing file or one that could not
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		// Unboxes safely: doInBackground always returns a non-null Boolean.
		callback.onDeleteFinished(deleted);
	}
}
